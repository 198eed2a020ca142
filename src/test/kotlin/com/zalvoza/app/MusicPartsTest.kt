/*
 * Checks three music parts under Robolectric: MusicListener's manifest entry and which
 * notification tickers reach LyricTap.sink, MusicMeta's snapshots and commands over shadowed media
 * sessions, and MusicRing's frame buffer. Media tests add sessions through the MediaSessionManager
 * shadow and then run the main looper with idle. That advances both MusicMeta's callbacks and the
 * clock its position is extrapolated from. RecordingControls replaces every controller's transport
 * controls with one list shared by all tests, so a test that reads it clears it first.
 */
package com.zalvoza.app

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Records what reaches a controller's transport controls (their binder goes nowhere under Robolectric). */
@Implements(MediaController.TransportControls::class)
class RecordingControls {
    /**
     * Each intercepted call appends a label, and seekTo also records its position, so a clamped
     * seek can be checked.
     */
    @Implementation fun play() { sent += "play" }
    @Implementation fun pause() { sent += "pause" }
    @Implementation fun skipToNext() { sent += "next" }
    @Implementation fun seekTo(pos: Long) { sent += "seek $pos" }
    companion object { val sent = mutableListOf<String>() }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingControls::class])
class MusicPartsTest {
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Advances the main looper's clock by ms and runs whatever falls due; with the default 0, only
     * tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Only the first post must arrive, and trimmed; the others carry no extra flag, a
     * whitespace-only ticker, or a 301-character ticker.
     */
    @Test fun listenerIsRegisteredAndForwardsOnlyQualifyingTickers() {
        val si = ctx.packageManager.queryIntentServices(Intent(NotificationListenerService.SERVICE_INTERFACE), 0).single().serviceInfo
        assertEquals(MusicListener::class.java.name, si.name)
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, si.permission)

        val got = mutableListOf<Pair<String, String>>()
        // A single shared slot, cleared again before asserting.
        LyricTap.sink = { pkg, text -> got += pkg to text }
        val svc = Robolectric.setupService(MusicListener::class.java)
        // ORs the extra flags into those the builder set, then calls the listener directly as if
        // package com.player had posted the notification.
        fun post(ticker: String, flags: Int) {
            val n = Notification.Builder(ctx, "c").setTicker(ticker).build().apply { this.flags = this.flags or flags }
            svc.onNotificationPosted(StatusBarNotification("com.player", "com.player", 1, null, 0, 0, n, Process.myUserHandle(), null, 0L))
        }
        post("  Singer - Song  ", LyricTap.FLAG_TICKER_LYRIC)
        post("no track flag", 0)
        post("   ", 0x1000000)
        post("x".repeat(301), 0x2000000)
        LyricTap.sink = null
        assertEquals(listOf("com.player" to "Singer - Song"), got)
    }

    /**
     * Enables MusicListener in the secure setting before MusicMeta is built; the idle after start
     * lets the change reported at start be counted.
     */
    private fun startMeta(onChange: () -> Unit = {}): MusicMeta {
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            ComponentName(ctx, MusicListener::class.java).flattenToString())
        return MusicMeta(ctx, onChange).also { it.start(); idle() }
    }

    /**
     * The state is stamped at the current elapsedRealtime with speed 1, so the position grows 1 ms
     * per ms of idle.
     */
    private fun session(title: String, state: Int, pos: Long, duration: Long = 0, actions: Long = 0) {
        val c = MediaController(ctx, MediaSession(ctx, title).sessionToken)
        shadowOf(c).setMetadata(MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration).build())
        shadowOf(c).setPlaybackState(PlaybackState.Builder().setActions(actions)
            .setState(state, pos, 1f, SystemClock.elapsedRealtime()).build())
        shadowOf(ctx.getSystemService(MediaSessionManager::class.java)).addController(c)
    }

    @Test fun snapshotFollowsThePlayingSessionAndExtrapolatesItsPosition() {
        var changes = 0
        val meta = startMeta { changes++ }
        val empty = meta.snapshot()
        assertEquals("none", empty.json.getString("state"))
        assertEquals(true, empty.json.getBoolean("ctl"))

        session("Paused one", PlaybackState.STATE_PAUSED, 5_000)
        session("Playing one", PlaybackState.STATE_PLAYING, 30_000, duration = 31_500,
            actions = PlaybackState.ACTION_PLAY_PAUSE or PlaybackState.ACTION_SKIP_TO_NEXT)
        idle(1_000)
        val j = meta.snapshot().json
        assertEquals("Playing one", j.getString("title"))
        assertEquals("playing", j.getString("state"))
        // 30000 plus 1000 ms of idle at speed 1 gives 31000; the paused session is passed over.
        assertEquals(31_000L, j.getLong("pos"))
        // ACTION_PLAY_PAUSE alone yields both play and pause.
        assertEquals("""["play","pause","next"]""", j.getJSONArray("can").toString())
        assertEquals(3, changes)   // start, then each new session list
        idle(1_000)
        // The raw value would be 32000, which is past the 31500 duration.
        assertEquals(31_500L, meta.snapshot().json.getLong("pos"))   // clamped to the duration
    }

    /**
     * The session advertises no actions, yet commands still go through. Toggle on a playing
     * session sends pause, seek -5 becomes seek 0, and an unknown name returns false and sends
     * nothing.
     */
    @Test fun commandReachesTheActiveSessionsTransportControls() {
        RecordingControls.sent.clear()
        val meta = startMeta()
        assertFalse(meta.command("play", 0))
        session("Song", PlaybackState.STATE_PLAYING, 0)
        assertTrue(meta.command("toggle", 0) && meta.command("next", 0) && meta.command("seek", -5))
        assertFalse(meta.command("shuffle", 0))
        assertEquals(listOf("pause", "next", "seek 0"), RecordingControls.sent)
    }
}

class MusicRingTest {
    /**
     * Three 40-frame chunks go into a 100-frame cap. Inside the byte lambda, it is still the chunk
     * index, so each byte holds its frame's absolute number, 0 to 119.
     */
    private fun ring() = MusicRing(100).apply { repeat(3) { append(ByteArray(40 * MusicRing.FRAME_BYTES) { b -> (it * 40 + b / MusicRing.FRAME_BYTES).toByte() }, 40) } }

    /**
     * 120 frames pass the cap, so chunk [0, 40) goes. An empty append leaves next() alone, and a
     * lone 50-frame chunk stays in a 10-frame ring.
     */
    @Test fun oldChunksDropPastTheCapButOneOversizedChunkStays() {
        val r = ring()
        assertEquals(40L, r.oldest())
        assertEquals(120L, r.next())
        r.append(null, 0)
        assertEquals(120L, r.next())
        val big = MusicRing(10).apply { append(null, 50) }
        assertEquals(0L, big.oldest())
    }

    /**
     * take(50) falls inside [40, 80) and slices frames 50 to 80, so its first byte is 50.
     * take(120) is at next() and yields null. trimTo(79) keeps that chunk because frame 79 is
     * still in it; trimTo(80) drops it.
     */
    @Test fun takeSlicesTheHeadChunkAndTrimKeepsAPartlyReadOne() {
        val r = ring()
        val c = r.take(50)!!
        assertEquals(50L, c.start)
        assertEquals(30, c.frames)
        assertEquals(30 * MusicRing.FRAME_BYTES, c.data!!.size)
        assertEquals(50.toByte(), c.data!![0])
        assertNull(r.take(120))
        r.trimTo(79)
        assertEquals(40L, r.oldest())
        r.trimTo(80)
        assertEquals(80L, r.oldest())
        assertEquals(80L, r.take(10)!!.start)   // a gap before the oldest chunk gives that chunk whole
    }
}
