/*
 * Exercises the recording overlay ball and the audio muxing step under Robolectric. The ball tests
 * count the views the window manager shadow holds to see whether RecBall added or removed its
 * overlay. They drive the ball with synthetic touch events and advance the paused main looper's
 * clock to move its elapsed-time label. hideBall runs after every test because RecBall's shown
 * state outlives a test method. The mux test registers tracks with the media extractor shadow for
 * each file path, then checks that InternalAudio.muxInto either leaves the video as it was or
 * replaces it in place.
 */
package com.hbisoft.hbrecorder

import android.content.Context
import android.media.MediaFormat
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class RecorderPartsTest {
    @get:Rule val tmp = TemporaryFolder()
    private val ctx = RuntimeEnvironment.getApplication()
    /**
     * Overlay views attached to the application's window manager, read through its Robolectric
     * shadow; the size is the number of balls on screen.
     */
    private fun views() = Shadow.extract<ShadowWindowManagerImpl>(ctx.getSystemService(Context.WINDOW_SERVICE)).views
    /**
     * Advances the paused main looper by ms and runs every task that falls due in that span, so
     * the recorder clock ticks without real waiting.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @After fun hideBall() = RecBall.hide()

    /**
     * Each callback appends its name to log, so the order in which pause, resume and stop fired
     * can be asserted.
     */
    private fun show(log: MutableList<String>) = RecBall.showIfEnabled(ctx, { log += "pause" }, { log += "resume" }, { log += "stop" })

    @Test fun ballShowsOnlyWhenEnabledAndAllowed() {
        val log = mutableListOf<String>()
        // The first show has no overlay permission and the second has the "floating" preference
        // off, so neither may add a view.
        ShadowSettings.setCanDrawOverlays(false)
        show(log)
        ShadowSettings.setCanDrawOverlays(true)
        ctx.getSharedPreferences("zalvoza_rec", Context.MODE_PRIVATE).edit().putBoolean("floating", false).commit()
        show(log)
        assertEquals(0, views().size)
        // Only with both the permission and the preference does showIfEnabled add exactly one
        // view.
        ctx.getSharedPreferences("zalvoza_rec", Context.MODE_PRIVATE).edit().putBoolean("floating", true).commit()
        show(log)
        assertEquals(1, views().size)
        RecBall.hide()
        assertEquals(0, views().size)
    }

    @Test fun dragMovesTapExpandsAndPillButtonsRunCallbacksAndFreezeTheClock() {
        val log = mutableListOf<String>()
        ShadowSettings.setCanDrawOverlays(true)
        show(log)
        val root = views().single() as ViewGroup
        val lp = root.layoutParams as WindowManager.LayoutParams
        val pill = root.getChildAt(1) as ViewGroup
        // x and y get the same value, so a move to 200 is a drag of 200 px on both axes.
        fun touch(action: Int, x: Float) = root.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, x, 0))
        val x0 = lp.x
        // A 200 px drag must shift the window's lp.x by exactly 200 and must not count as a tap.
        touch(MotionEvent.ACTION_DOWN, 0f); touch(MotionEvent.ACTION_MOVE, 200f); touch(MotionEvent.ACTION_UP, 200f)
        assertEquals(x0 + 200, lp.x)
        assertEquals(View.GONE, pill.visibility)   // a drag is no tap
        // A down and an up at the same point is a tap: the pill (child 1) opens and child 0 is
        // hidden.
        touch(MotionEvent.ACTION_DOWN, 0f); touch(MotionEvent.ACTION_UP, 0f)
        assertEquals(View.VISIBLE, pill.visibility)
        assertEquals(View.GONE, root.getChildAt(0).visibility)

        val time = pill.getChildAt(1) as TextView
        val pause = pill.getChildAt(2)
        // 65 s of looper time give 1 min 5 s, hence the expected "01:05".
        idle(65_000)
        pause.performClick()   // pause refreshes the label at once
        assertEquals("01:05", time.text.toString())
        // While paused, 10 more seconds pass and the label must stay frozen.
        idle(10_000)
        assertEquals("01:05", time.text.toString())
        pause.performClick()   // resume
        // After resuming, 2 s more are counted: 65 + 2 = 67 s, shown as "01:07".
        idle(2_000)
        pause.performClick()
        assertEquals("01:07", time.text.toString())   // the paused 10 s are not counted
        pill.getChildAt(3).performClick()   // stop
        assertEquals(listOf("pause", "resume", "pause", "stop"), log)
        assertEquals(1, views().size)   // stop leaves removing the ball to hide()
    }

    @Test fun muxIntoReplacesTheVideoWithBothTracksAndKeepsItOnFailure() {
        // The video holds a single byte 1, so after a failed mux an unchanged file can be
        // recognised.
        val video = tmp.newFile("clip.mp4").apply { writeBytes(byteArrayOf(1)) }.path
        val audio = tmp.newFile("clip.m4a").path
        // mute.m4a carries only a video-format track, so muxInto finds no audio to take and must
        // return false.
        val noAudio = tmp.newFile("mute.m4a").path
        // 300 video bytes and 100 audio bytes with distinct values, so the output's size and its
        // leading video bytes can both be checked.
        val v = ByteArray(300) { it.toByte() }
        val a = ByteArray(100) { (200 + it).toByte() }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(video), MediaFormat.createVideoFormat("video/avc", 64, 64), v)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audio), MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), a)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(noAudio), MediaFormat.createVideoFormat("video/avc", 64, 64), v)

        assertFalse(InternalAudio.muxInto(video, noAudio))
        assertArrayEquals(byteArrayOf(1), File(video).readBytes())

        assertTrue(InternalAudio.muxInto(video, audio))
        // After a successful mux no "<video>.mux.mp4" file may remain beside the video.
        assertFalse(File("$video.mux.mp4").exists())
        val out = File(video).readBytes()
        // Robolectric's extractor shadow writes each sample at the buffer's position, not at the offset given, so the
        // muxer shadow copies the audio sample's length from the buffer's start: only sizes and the video bytes are checked.
        assertEquals(v.size + a.size, out.size)
        assertArrayEquals(v, out.copyOf(v.size))
    }
}
