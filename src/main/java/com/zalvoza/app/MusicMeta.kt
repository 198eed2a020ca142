/*
 * Tracks the active media session, preferring one that is playing, and reports its track,
 * position, state, allowed actions and cover art as JSON. It also sends transport commands to that
 * session. Session-list changes and per-controller callbacks all arrive on the main-thread
 * handler, where pick() chooses a controller and moves the single callback registration onto it.
 * Each change fires onChange, and callers then pull snapshot() or lyricStamp() from any thread
 * through the volatile activeController. start() must run, with listener access granted, before
 * any session is seen; stop() undoes it on the same handler.
 */
package com.zalvoza.app

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Watches the best active MediaSession — preferring one that is actually playing — and reports
 * now-playing metadata, playback position, cover art and transport controls.
 */
class MusicMeta(
    private val ctx: Context,
    private val onChange: () -> Unit,
) {
    /**
     * Every listener, callback and start/stop body runs on this main-looper handler, so watching,
     * started and sessionManager are only touched on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Passed to getActiveSessions and the listener registration, which the system accepts only
     * while this package's notification listener is enabled.
     */
    private val comp = ComponentName(ctx, MusicListener::class.java)
    private var started = false
    private var sessionManager: MediaSessionManager? = null

    /**
     * The controller that currently holds the callback registration; it can differ in identity
     * from activeController even when both carry the same session token.
     */
    private var watching: MediaController? = null

    // Current selection; only the main thread writes it
    @Volatile private var activeController: MediaController? = null

    private val callback = object : MediaController.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackState?) = changed()
        override fun onMetadataChanged(metadata: MediaMetadata?) = changed()
        override fun onSessionDestroyed() {
            // The destroyed session may be the one being watched, so the list is re-read and a new
            // controller chosen before onChange is fired.
            handler.post { pick(sessions()); onChange() }
        }
    }

    private fun changed() { onChange() }

    private val sessionsListener = MediaSessionManager.OnActiveSessionsChangedListener { list ->
        pick(list); onChange()
    }

    fun granted(): Boolean = Companion.granted(ctx)

    /**
     * The permission check runs on the caller's thread and the rest is posted; started blocks a
     * second registration, and it stays false if setup throws, so a later start() tries again.
     */
    fun start() {
        if (!granted()) return
        handler.post {
            if (started) return@post
            try {
                val msm = ctx.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
                sessionManager = msm
                msm.addOnActiveSessionsChangedListener(sessionsListener, comp, handler)
                started = true
                pick(sessions()); onChange()
            } catch (_: Exception) {}
        }
    }

    /**
     * Posted like start(), so a stop() issued right after a start() runs after that start's
     * registration.
     */
    fun stop() {
        handler.post {
            try { sessionManager?.removeOnActiveSessionsChangedListener(sessionsListener) } catch (_: Exception) {}
            try { watching?.unregisterCallback(callback) } catch (_: Exception) {}
            watching = null
            activeController = null
            started = false
        }
    }

    /**
     * Returns an empty list before start() has set sessionManager, or when the system call throws.
     */
    private fun sessions(): List<MediaController> = try {
        sessionManager?.getActiveSessions(comp).orEmpty()
    } catch (_: Exception) { emptyList() }

    /** Rank sessions: currently playing > the one we are already on > the first reported. */
    private fun pick(list: List<MediaController>?) {
        val sess = list.orEmpty()
        // For example, with sessions [A paused, B paused] while B is active, B is kept; if A
        // starts playing, A wins; if neither matches, the first one reported is chosen. An empty
        // list gives null.
        val chosen = sess.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: activeController?.let { cur -> sess.firstOrNull { it.sessionToken == cur.sessionToken } }
            ?: sess.firstOrNull()
        val newToken = chosen?.sessionToken

        // Only switch the MediaController callback when the session actually changed (equality by
        // token). Callbacks are main-handler bound, so pick() only runs on the main thread.
        val oldToken = watching?.sessionToken
        // Nothing happens when the token is unchanged, so repeated picks never stack duplicate
        // callback registrations.
        if (newToken != oldToken) {
            try { watching?.unregisterCallback(callback) } catch (_: Exception) {}
            watching = chosen
            if (chosen != null) {
                try { chosen.registerCallback(callback, handler) } catch (_: Exception) {}
            }
        }
        // Written even when the token is unchanged, so readers get the controller object from the
        // latest list.
        activeController = chosen
    }

    /** Re-read the session list on demand. */
    fun refresh() { if (started) handler.post { pick(sessions()) } }

    /** Package of the current controller. Callable from any thread. */
    fun currentPkg(): String = activeController?.packageName ?: ""

    /**
     * Live (title, pos) of the active player, read and position-extrapolated like snapshot(),
     * but without decoding or hashing the cover. Callable from any thread.
     */
    fun lyricStamp(): JSONObject {
        val j = JSONObject()
        // With no controller the object has no keys at all, not an empty title.
        val c = activeController ?: return j
        val md: MediaMetadata? = try { c.metadata } catch (_: Exception) { null }
        val ps: PlaybackState? = try { c.playbackState } catch (_: Exception) { null }
        // Extrapolate to now like snapshot()
        var posNow: Long = ps?.position ?: 0L
        // Only STATE_PLAYING extrapolates here, while snapshot() also treats fast-forwarding and
        // rewinding as playing. Example: position 30000, last update 1000 ms ago, speed 1.0 gives
        // 31000.
        if (ps != null && ps.state == PlaybackState.STATE_PLAYING && posNow >= 0L) {
            val lastUpd = ps.lastPositionUpdateTime
            if (lastUpd > 0L) {
                val dt = android.os.SystemClock.elapsedRealtime() - lastUpd
                if (dt in 0..21_600_000) posNow += (dt * ps.playbackSpeed).toLong()
            }
        }
        j.put("title", md?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: "")
        // Not clamped to the track duration, unlike snapshot().
        j.put("pos", maxOf(0L, posNow))
        return j
    }

    /**
     * The JSON carries only coverKey; the bitmap travels beside it so the caller can encode it
     * separately, for example with encodeCover.
     */
    class Snap(val json: JSONObject, val coverKey: String, val cover: Bitmap?)

    /** Current track, position, state, actions and cover of the active player. */
    fun snapshot(): Snap {
        val j = JSONObject()
        val c = activeController
        if (c == null) {
            // Here ctl reports whether listener access is granted, while a real snapshot always
            // sends true.
            j.put("state", "none").put("title", "").put("ctl", granted())
            return Snap(j, "", null)
        }
        val md: MediaMetadata? = try { c.metadata } catch (_: Exception) { null }
        val ps: PlaybackState? = try { c.playbackState } catch (_: Exception) { null }

        val title = md?.getString(MediaMetadata.METADATA_KEY_TITLE)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE) ?: ""
        val artist = md?.getString(MediaMetadata.METADATA_KEY_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)
            ?: md?.getString(MediaMetadata.METADATA_KEY_DISPLAY_SUBTITLE) ?: ""
        val album = md?.getString(MediaMetadata.METADATA_KEY_ALBUM) ?: ""
        /**
         * Reads as 0 when the track declares no duration, and 0 disables the clamp further down.
         */
        val duration = md?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: 0L

        var pos: Long = ps?.position ?: 0L
        /**
         * 1f only when there is no playback state at all; a reported speed of 0 is passed through
         * unchanged.
         */
        val speed = ps?.playbackSpeed ?: 1f
        val stateName = when (ps?.state) {
            PlaybackState.STATE_PLAYING, PlaybackState.STATE_FAST_FORWARDING,
            PlaybackState.STATE_REWINDING -> "playing"
            PlaybackState.STATE_PAUSED -> "paused"
            PlaybackState.STATE_BUFFERING, PlaybackState.STATE_CONNECTING,
            PlaybackState.STATE_SKIPPING_TO_NEXT, PlaybackState.STATE_SKIPPING_TO_PREVIOUS,
            PlaybackState.STATE_SKIPPING_TO_QUEUE_ITEM -> "buffering"
            PlaybackState.STATE_STOPPED -> "stopped"
            else -> "none"
        }
        // Extrapolate forward when playing. Treat <0 as unknown→0, and >6h elapsed as stale → use
        // raw position rather than inventing a multi-hour jump.
        if (ps != null && stateName == "playing" && pos >= 0L) {
            val lastUpd = ps.lastPositionUpdateTime
            if (lastUpd > 0L) {
                val dt = android.os.SystemClock.elapsedRealtime() - lastUpd
                if (dt in 0..21_600_000) pos += (dt * speed).toLong()
            }
        }
        if (pos < 0) pos = 0
        /**
         * For example, duration 200000 with an extrapolated 200900 is reported as 200000.
         */
        if (duration > 0 && pos > duration) pos = duration

        val actions = ps?.actions ?: 0L
        val can = JSONArray()
        /**
         * A player that only advertises PLAY_PAUSE is listed as able to both play and pause.
         */
        if (actions and (PlaybackState.ACTION_PLAY or PlaybackState.ACTION_PLAY_PAUSE) != 0L) can.put("play")
        if (actions and (PlaybackState.ACTION_PAUSE or PlaybackState.ACTION_PLAY_PAUSE) != 0L) can.put("pause")
        if (actions and PlaybackState.ACTION_SKIP_TO_NEXT != 0L) can.put("next")
        if (actions and PlaybackState.ACTION_SKIP_TO_PREVIOUS != 0L) can.put("prev")
        if (actions and PlaybackState.ACTION_SEEK_TO != 0L) can.put("seek")

        val appName = try {
            val pm = ctx.packageManager
            // When the package cannot be resolved, the raw package name stands in for the label.
            pm.getApplicationLabel(pm.getApplicationInfo(c.packageName ?: "", 0)).toString()
        } catch (_: Exception) { c.packageName ?: "" }

        /**
         * Album art is preferred, then general art, then the display icon.
         */
        val bmp: Bitmap? = md?.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_ART)
            ?: md?.getBitmap(MediaMetadata.METADATA_KEY_DISPLAY_ICON)
        // Scope the cover key by package/title/artist/album/duration as well as the bitmap size,
        // so two tracks sharing a bitmap size can't collide.
        val coverKey = if (bmp == null) "" else md5hex(
            "${c.packageName}|$title|$artist|$album|$duration|${bmp.width}x${bmp.height}"
        ).substring(0, 16)

        j.put("title", title).put("artist", artist).put("album", album)
            .put("app", appName).put("pkg", c.packageName ?: "")
            .put("duration", if (duration > 0) duration else 0L).put("pos", pos)
            .put("speed", speed.toDouble()).put("state", stateName).put("can", can)
            .put("cover", coverKey).put("ctl", true)
        return Snap(j, coverKey, bmp)
    }

    /** Sends a transport command to the active player; false when there is none or the command is unknown. */
    fun command(cmd: String, pos: Long): Boolean {
        val c = activeController
        if (c == null) { return false }
        // Any exception from the controller turns into false, so callers cannot tell a failed
        // command from an unknown one.
        return try {
            val t = c.transportControls
            when (cmd) {
                "toggle" -> {
                    val st = c.playbackState
                    // Only STATE_PLAYING counts as playing, so a buffering player is sent play().
                    if (st != null && st.state == PlaybackState.STATE_PLAYING) t.pause() else t.play()
                }
                "play" -> t.play()
                "pause" -> t.pause()
                "next" -> t.skipToNext()
                "prev" -> t.skipToPrevious()
                "seek" -> t.seekTo(maxOf(0L, pos))
                "stop" -> t.stop()
                else -> return false
            }
            true
        } catch (_: Exception) { false }
    }

    private fun md5hex(s: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray())
        // Each byte becomes two lowercase hex digits, so an MD5 digest gives 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    companion object {
        /** Whether the notification-listener access has been granted in system settings. */
        fun granted(ctx: Context): Boolean = try {
            // The setting is a colon-separated list of flattened component names; any listener
            // component of this package counts, not only MusicListener.
            val flat = Settings.Secure.getString(ctx.contentResolver, "enabled_notification_listeners") ?: ""
            flat.split(":").any { ComponentName.unflattenFromString(it)?.packageName == ctx.packageName }
        } catch (_: Exception) { false }
    }
}

/** PNG size above which the cover is re-encoded as JPEG. */
private const val COVER_PNG_MAX = 1_500_000

/** PNG bytes first, JPEG once the PNG outgrows the budget. Recycles the scaled copy afterwards. */
fun encodeCover(b: Bitmap): ByteArray? {
    // Stays null unless a scaled copy is made, so the finally block only recycles a bitmap created
    // here.
    var scaledCopy: Bitmap? = null // scaled copy to recycle (never the caller's `b`)
    return try {
        val m = maxOf(b.width, b.height)
        // The longer side is capped at 1600 using integer math: 3200x2000 becomes 1600x1000.
        val shrunk = if (m > 1600) {
            Bitmap.createScaledBitmap(b, b.width * 1600 / m, b.height * 1600 / m, true)
                .also { scaledCopy = it }
        } else b
        val png = ByteArrayOutputStream()
        shrunk.compress(Bitmap.CompressFormat.PNG, 100, png)
        // PNG is kept while it fits the budget; above it the same bitmap is re-encoded as JPEG at
        // quality 95.
        if (png.size() <= COVER_PNG_MAX) {
            png.toByteArray()
        } else {
            val jpg = ByteArrayOutputStream()
            shrunk.compress(Bitmap.CompressFormat.JPEG, 95, jpg)
            jpg.toByteArray()
        }
    } catch (_: Throwable) { null }
    finally {
        // The identity check keeps the caller's bitmap from ever being recycled.
        try { val scaled = scaledCopy; if (scaled != null && scaled !== b) scaled.recycle() } catch (_: Exception) {}
    }
}
