package com.zalvoza.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

/** Voice (Z12) and video (Z13) calls from ChatPage on MainActivity to the other phone on loopback, and the rules they
 *  rest on: the call state machine and the audio packet. Devices: CallDevices. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CallDevices.Speaker::class, CallDevices.Frame::class, CallDevices.Session::class])
class CallTest {
    private lateinit var other: OtherPhone
    private lateinit var oc: OtherCall
    private lateinit var a: MainActivity
    private val st = VoiceCall.st

    @Before fun setUp() {
        Loop.link()
        CallDevices.mic()
        other = OtherPhone(P.randomHex(8), "Pear", "5550001111")
        oc = OtherCall(other)
        val dead = ServerSocket(0).use { it.localPort }
        Link.savePair(Paired(other.id, "Pear", "android", "127.0.0.1", dead, other.pin, 2, emptyList()))
        Link.peers[other.id] = Peer(other.id, "Pear", "android", "127.0.0.1", dead, Long.MAX_VALUE)   // seen "later": it sends no beacons, and stays online for the test
    }

    @After fun tearDown() { VoiceCall.hangup(); oc.end(); Loop.idle(); ShadowAudioRecord.clearSource() }

    private fun open() {
        // notifications already allowed: a pending request from onCreate would refuse the call's at once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        a = Loop.launch()
        other.hub.ensure(Link.id)
        Loop.until { ChatNet.hub.isConnected(other.id) && other.hub.isConnected(Link.id) }
        tap("聊天")
    }
    private fun chat() = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
    private fun lines() = Loop.lines(chat())
    private fun tap(label: String) { Loop.views(a.window.decorView, label).first().performClick(); Loop.idle() }
    private fun grant(vararg p: String) = shadowOf(a.application).grantPermissions(*p)
    /** The system's permission screen answers the last request, handed back to the activity as Android does. */
    private fun answer(result: Int) {
        val ask = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", shadowOf(a).lastRequestedPermission.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(result))); Loop.idle()
    }
    /** The header's handset button, then a row of the connection chooser. */
    private fun link(name: String) {
        val bar = Loop.views(chat(), "Pear").first().parent.parent as ViewGroup
        bar.getChildAt(bar.childCount - 3).performClick(); Loop.idle()
        val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (Loop.views(d.window!!.decorView, name).single().parent.parent as View).performClick(); Loop.idle()
    }
    private fun find(v: View, p: (View) -> Boolean): View? = if (p(v)) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), p) } }
    private fun callService() = generateSequence { shadowOf(a.application).nextStartedService }.last { it.component?.className == CallService::class.java.name }
    private fun speaker(e: VoiceEngine) = Shadow.extract<CallDevices.Speaker>(
        VoiceEngine::class.java.getDeclaredField("track").apply { isAccessible = true }.get(e))

    @Test fun z12_voiceCallRingsIsAnsweredCarriesTheToneMutesAndHangsUpOnBothSides() {
        open()
        link("语音通话")
        // the microphone gate asks: refused, the chat is told why; asked again and granted, it calls
        assertArrayEquals(arrayOf(Manifest.permission.RECORD_AUDIO), shadowOf(a).lastRequestedPermission.requestedPermissions)
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("没有麦克风权限，无法通话", ShadowToast.getTextOfLatestToast())
        link("语音通话"); grant(Manifest.permission.RECORD_AUDIO); answer(PackageManager.PERMISSION_GRANTED)
        Loop.until { oc.phase == "ringing" }
        assertFalse(oc.video)
        assertTrue(lines().contains("正在呼叫…"))
        oc.answer()
        Loop.until { st.phase == "active" }
        assertFalse(callService().getBooleanExtra("video", true))

        // the tone, captured as float, packed to 24 bit and sealed, is what the other side's speaker plays
        val spk = speaker(oc.engine!!)
        Loop.until(10_000) { spk.played.indexOfFirst { it != 0f }.let { it >= 0 && spk.n > it + 960 } }
        val i0 = spk.played.indexOfFirst { it != 0f }
        val k = (0 until 48).firstOrNull { k -> (0 until 960).all { spk.played[i0 + it] == (CallDevices.tone(k + it.toLong()) * 8388608f).toInt() / 8388608f } }
        assertNotNull("the played samples are the tone, bit for bit at 24 bit", k)
        assertTrue(st.tx > 0 && st.rx > 0)

        val silent = { f: IntArray -> f.all { it == 0 } }
        assertFalse(oc.heard.any(silent))
        tap("静音")
        assertTrue(st.muted && Loop.views(chat(), "取消静音").isNotEmpty())
        Loop.until { oc.heard.any(silent) }
        val z = oc.heard.indexOfFirst(silent)
        Loop.until { oc.heard.size >= z + 5 }
        assertTrue("once muted, silence goes on", oc.heard.drop(z).take(5).all(silent))

        tap("挂断")
        Loop.until { oc.phase == "ended" }
        assertEquals("end", oc.ops.last())
        assertEquals("idle", st.phase)
        assertTrue(lines().contains("通话已结束"))
    }

    @Test fun z12_declinedAndBusyCallsEndInTheirStates() {
        open(); grant(Manifest.permission.RECORD_AUDIO)
        link("语音通话"); Loop.until { oc.phase == "ringing" }
        oc.reply("reject")
        Loop.until { st.phase == "idle" }
        assertTrue(lines().contains("对方拒绝了通话"))
        link("语音通话"); Loop.until { oc.phase == "ringing" }
        oc.reply("busy")
        Loop.until { st.phase == "idle" }
        assertTrue(lines().contains("对方正在通话中"))

        // the other phone calls while the home shows: the chat opens ringing, and 拒绝 declines there
        a.onBackPressed(); Loop.idle()
        assertTrue(lines().isEmpty())
        oc.call(false)
        Loop.until { st.phase == "ringing" }
        assertTrue(lines().containsAll(listOf("Pear", "邀请你语音通话")))
        tap("拒绝")
        Loop.until { oc.phase == "ended" }
        assertEquals("reject", oc.ops.last())
        assertEquals("已拒绝", st.reason)
    }

    @Test fun z13_videoCallFramesReachTheOtherSidesVideoBoxBothWays() {
        CallDevices.camera()
        open(); grant(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        link("视频通话")
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); Loop.idle()   // 流畅 480p: 640 px, 15 fps
        Loop.until { oc.phase == "ringing" }
        assertTrue(oc.video)
        oc.answer()
        Loop.until { st.phase == "active" }
        assertTrue(callService().getBooleanExtra("video", false))

        // this camera's 1280x720 frames arrive upright (270°) at the tier's 640 px: red left, blue right
        Loop.until { oc.frame != null }
        val f = oc.frame!!
        assertEquals(360 to 640, f.width to f.height)
        val l = f.getPixel(90, 320); val r = f.getPixel(270, 320)
        assertTrue(Color.red(l) > 200 && Color.blue(l) < 60 && Color.blue(r) > 200 && Color.red(r) < 60)

        // the other phone's picture shows in this phone's video box, full screen in landscape; my own frames in the corner
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
            .compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        Loop.until { oc.sendFrame(jpeg); lines().contains("[image 320x240]") }
        assertTrue(lines().contains("[image 360x640]"))
        assertFalse(lines().contains("等待对方画面…"))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        // a double tap on the video box switches between the whole picture and filling the box
        val box = find(chat()) { (it as? ImageView)?.drawable?.intrinsicWidth == 320 }!!.parent as View
        val shown = { ShadowToast.getTextOfLatestToast() }
        fun doubleTap() { for ((t, act) in listOf(0L to 0, 50L to 1, 150L to 0, 200L to 1)) box.dispatchTouchEvent(MotionEvent.obtain(0, t, act, 40f, 40f, 0)); Loop.idle() }
        doubleTap(); val first = shown()
        doubleTap(); assertEquals(setOf("铺满", "完整显示"), setOf(first, shown()))

        tap("挂断")
        Loop.until { oc.phase == "ended" }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
    }

    @Test fun stateMachineMovesOnSignalsAndActions() {
        ChatNet.start()
        fun sig(id: String, op: String, vid: Boolean = false) { VoiceCall.onSignal(id, op, vid); Loop.idle() }
        // called: rings; a second caller does not take over; the caller's end, a 40 s wait, decline end it
        sig("p1", "invite", true)
        assertEquals(listOf("ringing", "p1", true), listOf(st.phase, st.peerId, st.video))
        sig("p2", "invite"); assertEquals("p1", st.peerId)
        sig("p1", "end"); assertEquals("idle" to "对方取消了呼叫", st.phase to st.reason)
        sig("p1", "invite"); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(41))
        assertEquals("idle" to "未接来电", st.phase to st.reason)
        sig("p1", "invite"); VoiceCall.decline(); assertEquals("idle" to "已拒绝", st.phase to st.reason)
        // calling: one call at a time; others' answers are ignored; reject, busy, cancel end it
        assertTrue(VoiceCall.start("p1")); assertFalse(VoiceCall.start("p2"))
        sig("p2", "accept"); assertEquals("calling", st.phase)
        sig("p1", "reject"); assertEquals("idle" to "对方拒绝了通话", st.phase to st.reason)
        VoiceCall.start("p1"); sig("p1", "busy"); assertEquals("对方正在通话中", st.reason)
        VoiceCall.start("p1"); VoiceCall.hangup(); assertEquals("已取消呼叫", st.reason)
        // both dial at once: active at once; the peer's end, my hang-up, unpairing end an active call
        VoiceCall.start("p1"); sig("p1", "invite"); assertEquals("active", st.phase)
        sig("p1", "end"); assertEquals("idle" to "对方已挂断", st.phase to st.reason)
        VoiceCall.start("p1"); sig("p1", "accept"); VoiceCall.mute(true); VoiceCall.hangup()
        assertEquals(listOf("idle", "通话已结束", false), listOf(st.phase, st.reason, st.muted))
        VoiceCall.start("p1"); sig("p1", "accept"); VoiceCall.peerGone("p1"); Loop.idle()
        assertEquals("idle" to "已取消配对", st.phase to st.reason)
    }

    @Test fun audioPacketsCarryWholeSamplesAtTheCallFormatOnly() {
        val s = intArrayOf(0, 1, -1, 8388607, -8388608, 123456)
        val p = VoiceCall.pack(7, s)
        assertEquals(12 + 18, p.size)
        assertArrayEquals(s, VoiceCall.unpack(p))
        assertNull(VoiceCall.unpack(p.copyOf(p.size - 1)))                        // a cut sample
        assertNull(VoiceCall.unpack(p.copyOf(12)))                                 // no sample
        assertNull(VoiceCall.unpack(VoiceCall.pack(0, IntArray(48001))))           // over one second
        for (i in listOf(0, 1, 2, 7)) assertNull(VoiceCall.unpack(p.copyOf().also { it[i]++ }))   // version, channels, bits, rate
        assertArrayEquals(s, VoiceCall.unpack(p.copyOf().also { it[3] = 9; it[11]++ }))           // spare byte, sequence
    }
}
