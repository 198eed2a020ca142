/*
 * Runs mirroring end to end: MainActivity, real loopback sockets and Session handshakes, with
 * Robolectric shadows for capture, display, view and codec. Tests poll with Loop.until. They
 * compare what a shadowed TextureView was last drawn with against a picture function. Link.busy
 * and ScreenStandIn's counter and picture outlive a test, so setUp resets them. Most tests end by
 * stopping one side and waiting until Link.busy clears.
 */
package com.zalvoza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Matrix
import android.graphics.RectF
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/** Screen mirroring from MainActivity over loopback on the stand-in projection and screen (ScreenStandIn): my
 *  screen pushed to a peer and a peer's push viewed with zoom, pan and stop (Z14), a peer's pull with remote
 *  control granted (Z15); the H.264 path's congestion branch and mirrored s24 audio. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCaptureReader::class, ShadowCaptureImage::class, ShadowScreenView::class])
class MirrorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * A picture whose colour depends on both x and y, so a shifted or cropped frame fails the
     * pixel comparison.
     */
    private val pic1 = { x: Int, y: Int -> 0xFF000000.toInt() or ((x * 0x10307 + y * 0x701) and 0xFFFFFF) }
    /**
     * pic1 with a red rectangle at x 100..140, y 200..230, so only the tiles under it differ
     * between the two pictures.
     */
    private val pic2 = { x: Int, y: Int -> if (x in 100..140 && y in 200..230) 0xFFFF0000.toInt() else pic1(x, y) }

    @Before fun setUp() { Loop.link(); Link.busy = false; ScreenStandIn.stops = 0; ScreenStandIn.screen = pic1 }

    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    private fun title() = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() } ?: ""
    private fun answer(which: Int = DialogInterface.BUTTON_POSITIVE) { dialog().getButton(which).performClick(); Loop.idle() }

    /** The system's part: the consent dialog says yes, then ScreenService starts. */
    private fun consent(a: MainActivity) {
        // The activity's pending startActivityForResult is the screen-capture consent request;
        // answering it RESULT_OK with a projection binder plays the system's consent dialog.
        val req = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, ScreenStandIn.consent()); Loop.idle()
        // Drains the started-service queue until the ScreenService intent; first throws if none
        // was started.
        val si = generateSequence { shadowOf(app).nextStartedService }.first { it.component?.className == ScreenService::class.java.name }
        Robolectric.buildService(ScreenService::class.java, si).create().startCommand(0, 1); Loop.idle()
    }

    /** The stand-in display renders the screen until [tv] shows it. */
    private fun untilShown(tv: TextureView, pic: (Int, Int) -> Int) = Loop.until {
        ScreenStandIn.refresh()
        val s = Shadow.extract<ShadowScreenView>(tv)
        val px = s.shown
        // Rebuilds the expected picture at the shown width: pixel i is at x = i % shownW, y = i /
        // shownW.
        px != null && px.contentEquals(IntArray(px.size) { pic(it % s.shownW, it / s.shownW) })
    }

    private fun otherViewer(se: Session, ended: (String) -> Unit = {}) =
        TextureView(app).also { ScreenSink(se, it, { _, _ -> }, ended).start() }

    /**
     * Depth-first search for the first TextureView under v, or null when the viewer has been
     * removed.
     */
    private fun textureIn(v: View): TextureView? = v as? TextureView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { textureIn(g.getChildAt(it)) } }

    private fun touch(v: View, t: Long, action: Int, vararg xy: Float) {
        val n = xy.size / 2
        val props = Array(n) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(n) { MotionEvent.PointerCoords().apply { x = xy[it * 2]; y = xy[it * 2 + 1]; pressure = 1f; size = 1f } }
        val t0 = SystemClock.uptimeMillis()
        // Pointer ids run 0..n-1 from the xy pairs; the event time is the current uptime plus t,
        // so the t values space one gesture's events.
        MotionEvent.obtain(t0, t0 + t, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0).also { v.dispatchTouchEvent(it) }.recycle()
    }

    private fun values(tv: TextureView) = FloatArray(9).also { tv.getTransform(null).getValues(it) }

    @Test fun z14_pushMyScreenFromHomeShowsItInThePeersViewerAndTheirStopEndsBothSides() {
        val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // The pair record points at the local ServerSocket and carries the PIN the other side's
        // handshake checks.
        Link.savePair(Paired("peer-p-0001", "Pear", "android", "127.0.0.1", ss.localPort, "5550002222", 2, emptyList()))
        val a = Loop.launch()
        // the other phone: Session's accepting handshake on its own port, then its ScreenSink viewer
        val theirs = FutureTask { Session.acceptClient(ss.use { it.accept() }, "5550002222", "Pear").also { it.accept() } }
        thread(isDaemon = true) { theirs.run() }
        Loop.views(a.window.decorView, "投屏").single().performClick(); Loop.idle()
        Loop.views(dialog().window!!.decorView, PRESETS[3].label).single().performClick()
        answer()
        consent(a)
        val se = theirs.get(8, TimeUnit.SECONDS)
        assertEquals("push", se.mode)
        var ended = ""
        val tv = otherViewer(se) { ended = it }
        untilShown(tv, pic1)
        assertTrue(Link.busy)
        ScreenStandIn.screen = pic2          // one tile changes: sent as a delta
        untilShown(tv, pic2)
        (tv.surfaceTextureListener as ScreenSink).stop("已停止观看")
        Loop.until { !Link.busy }
        assertEquals("已停止观看", ended)
        assertNull(ScreenService.source)
        // stops counts calls to the projection binder's stop.
        assertEquals(1, ScreenStandIn.stops)
        assertTrue(Loop.lines(a).contains("屏幕共享已结束：对方结束了投屏"))
    }

    @Test fun z14_viewAPeersPushZoomPanAndStop() {
        val a = Loop.launch()
        // A peer dials in offering a push, which raises the accept dialog.
        val dial = Loop.dialIn(Link.pin, "push", "Pear", "peer-p-0002")
        Loop.until { title() == "「Pear」想把屏幕投给你" }
        answer()
        Loop.until { textureIn(a.window.decorView) != null }   // accepted on a worker, then the viewer is posted
        val se = dial.get() as Session
        var ended = ""
        // The pushing side is a ScreenSource built in the test over the dialled session, capturing
        // through ScreenStandIn's projection.
        ScreenSource(app, ScreenStandIn.projection(app), se, PRESETS[3], false) { ended = it }.start()
        val tv = textureIn(a.window.decorView)!!
        untilShown(tv, pic1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        // Before any gesture the view shows the fitted picture at scale 1.
        assertEquals(1f, values(tv)[Matrix.MSCALE_X])
        // pinch out: manual zoom (the fingers spread from 210 to 410 px)
        touch(tv, 0, MotionEvent.ACTION_DOWN, 160f, 130f)
        // Fingers start 210 px apart (y 130 and 340) and each move widens the gap by 20, ending
        // 410 apart, about 1.95 times.
        touch(tv, 10, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160f, 130f, 160f, 340f)
        for (k in 1..10) touch(tv, 10L + k * 10, MotionEvent.ACTION_MOVE, 160f, 130f - k * 10, 160f, 340f + k * 10)
        touch(tv, 130, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 160f, 30f, 160f, 440f)
        touch(tv, 140, MotionEvent.ACTION_UP, 160f, 30f)
        // mode is 3 after the pinch and 1 after the double tap.
        assertEquals(3, a.mode)
        assertTrue(a.manualRel > 1.5f)
        assertEquals(a.manualRel, values(tv)[Matrix.MSCALE_X], 1e-4f)
        // drag: pans by the finger's way
        touch(tv, 300, MotionEvent.ACTION_DOWN, 200f, 235f)
        touch(tv, 320, MotionEvent.ACTION_MOVE, 170f, 235f)
        touch(tv, 340, MotionEvent.ACTION_MOVE, 140f, 235f)
        touch(tv, 360, MotionEvent.ACTION_UP, 140f, 235f)
        // Two moves of 30 px left: panX is -60.
        assertEquals(-60f, a.panX, 0.01f)
        // The zoomed picture is centred in the 320 px wide view, then shifted by the pan; with
        // manualRel 2 this gives (320 - 640) / 2 - 60 = -220.
        assertEquals((320 - 320 * a.manualRel) / 2 - 60, values(tv)[Matrix.MTRANS_X], 0.01f)
        // double tap from a zoom: back to fit, centred
        for ((t, act) in listOf(600L to MotionEvent.ACTION_DOWN, 650L to MotionEvent.ACTION_UP, 750L to MotionEvent.ACTION_DOWN, 800L to MotionEvent.ACTION_UP))
            touch(tv, t, act, 160f, 235f)
        assertEquals(1, a.mode)
        // Back to fit gives the identity transform.
        assertTrue(values(tv).contentEquals(FloatArray(9).also { Matrix().getValues(it) }))
        // 停止 on the viewer's bar ends both sides
        Loop.views(a.window.decorView, "停止").single().performClick()
        Loop.until { ended.isNotEmpty() && !Link.busy }
        assertEquals("对方结束了投屏", ended)
        assertNull(textureIn(a.window.decorView))
    }

    @Test fun z15_aPeerPullsWithControlGrantedAndItsTapReachesInputService() {
        val input = Robolectric.buildService(InputService::class.java).create()
        // Calls onServiceConnected reflectively on the created InputService before the pull
        // arrives.
        ReflectionHelpers.callInstanceMethod<Any>(input.get(), "onServiceConnected")
        val a = Loop.launch()
        // A pull that asks for control and names preset 3.
        val dial = Loop.dialIn(Link.pin, "pull", "Pear", "peer-p-0003", ctl = "req", extra = JSONObject().put("preset", 3))
        Loop.until { title() == "「Pear」想查看你的屏幕" }
        (shadowOf(dialog()).view as Switch).isChecked = true
        answer()
        // The dial stays open until the capture consent is answered.
        assertFalse(dial.isDone)   // accepted once the consent is given
        consent(a)
        Loop.until { dial.isDone }
        val se = dial.get() as Session
        assertTrue(se.canControl)
        val tv = otherViewer(se)
        untilShown(tv, pic1)
        // Packet type 22 with a tap at fractions (0.5, 0.25) of the screen.
        se.sendHi(P.jsonPkt(22, JSONObject().put("t", "tap").put("x", 0.5).put("y", 0.25)))
        val gestures = shadowOf(input.get()).gesturesDispatched
        Loop.until { gestures.isNotEmpty() }
        val stroke = gestures[0].description().getStroke(0)
        val at = RectF().also { stroke.path.computeBounds(it, true) }
        // The fractions scale by one less than each size: 0.5 × 319 = 159.5, 0.25 × 469 = 117.25;
        // the stroke is a single point.
        assertEquals(RectF(159.5f, 117.25f, 159.5f, 117.25f), at)   // (0.5, 0.25) of 320×470
        assertEquals(50, stroke.duration)
        (tv.surfaceTextureListener as ScreenSink).stop("已停止观看")
        Loop.until { !Link.busy }
        input.destroy()
    }

    /**
     * 360 × 800 dp at xxhdpi is 1080 × 2400 px, the size the bitrate below comes from.
     */
    @Config(qualifiers = "w360dp-h800dp-xxhdpi", shadows = [ShadowSurfaceEncoder::class])
    @Test fun congestionCutsTheH264BitrateAndBacklogOncePer800msDownToTheFloor() {
        // Robolectric's stand-in encoder lets ScreenSource take its H.264 branch (no H.264 is made)
        ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(64, 64) { i, o -> o.put(i) })
        val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        // the far end answers the handshake, then never reads: the video queue backs up
        val far = FutureTask { Session.acceptClient(ss.use { it.accept() }, "5550003333", "Far").also { it.accept() } }
        thread(isDaemon = true) { far.run() }
        val se = Session.connect("127.0.0.1", ss.localPort, "5550003333", "push", "Me")
        far.get(8, TimeUnit.SECONDS)
        val src = ScreenSource(app, ScreenStandIn.projection(app), se, PRESETS[1], false) {}
        src.start()
        // 24,883,200 bit/s is 3,110,400 bytes/s, and 0.15 s of that is 466,560 bytes.
        assertEquals(466_560, se.maxBacklog)   // 1080×2400 × 60 fps × 0.16 bpp = 24,883,200 bit/s: 150 ms of it
        // Sends one 1-byte packet with the flag set, then 256 KiB packets until sendVideo refuses
        // one, i.e. the backlog limit is hit.
        fun congest() { se.sendVideo(ByteArray(1), true); while (se.sendVideo(ByteArray(256 * 1024), false)) Unit }
        // Lets more than 800 ms pass since start, so the first congestion may cut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // 18,662,400 bit/s / 8 × 0.15 = 349,920 bytes.
        congest(); assertEquals(349_920, se.maxBacklog)   // the bitrate × 0.75
        congest(); assertEquals(349_920, se.maxBacklog)   // again within 800 ms: no cut
        // Past 800 ms again, so the next congestion may cut once more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        congest(); assertEquals(300_000, se.maxBacklog)   // 13,996,800 bit/s would give 262,440: the floor
        src.stop("end")
    }

    @Test fun mirroredS24AudioPlaysAs16Bit() {
        val got = ByteArrayOutputStream()
        // Collects every byte PcmPlayer writes to its AudioTrack.
        val l = ShadowAudioTrack.OnAudioDataWrittenListener { _, b, _ -> synchronized(got) { got.write(b) } }
        ShadowAudioTrack.addAudioDataListener(l)
        val player = PcmPlayer()
        player.config(48000, 2, "s24")
        val samples = intArrayOf(0x123456, -0x100, 0x7FFFFF)
        // 12,000 bytes are 4,000 three-byte samples cycling through the three values.
        player.push(ByteArray(12000).also { for (i in 0 until 4000) Pcm24.writeS24(it, i * 3, samples[i % 3]) })
        // 4,000 samples at 2 bytes each is 8,000 output bytes.
        Loop.until { synchronized(got) { got.size() } >= 8000 }
        player.stop(); ShadowAudioTrack.removeAudioDataListener(l)
        assertEquals(8000, got.size())
        // Each sample keeps its top 16 bits, little-endian: 0x123456 gives 34 12, 0xFFFF00 gives
        // FF FF, 0x7FFFFF gives FF 7F.
        assertArrayEquals(byteArrayOf(0x34, 0x12, -1, -1, -1, 0x7F), got.toByteArray().copyOf(6))
    }
}
