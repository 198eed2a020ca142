package com.zalvoza.app

import android.graphics.Bitmap
import java.util.concurrent.CopyOnWriteArrayList

/** The other phone's side of a call (OtherPhone's own ChatHub). VoiceCall is one object per JVM and is this phone's, so
 *  the other phone's user is the test: it answers, refuses or calls through [answer]/[reply]/[call], signalling over
 *  its hub; the media run through the project's own parts: a VoiceEngine of its own (its microphone's frames go out
 *  through VoiceCall.pack, what arrives is unpacked by VoiceCall.unpack and played), and a VideoRx that decodes this
 *  phone's frames into [frame], its video box. */
class OtherCall(private val o: OtherPhone) : ChatHub.VoiceSink {
    @Volatile var phase = "idle"
    @Volatile var video = false
    @Volatile var frame: Bitmap? = null
    val ops = CopyOnWriteArrayList<String>()
    val heard = CopyOnWriteArrayList<IntArray>()
    @Volatile var engine: VoiceEngine? = null
    @Volatile private var rx: VideoRx? = null
    private var seq = 0

    init { o.hub.voice = this }

    override fun onSignal(peerId: String, op: String, vid: Boolean) {
        ops.add(op)
        when (op) {
            "invite" -> { phase = "ringing"; video = vid }
            "accept" -> if (phase == "calling") Thread { media() }.start()
            "end", "reject", "busy" -> end()
        }
    }

    override fun onAudio(peerId: String, buf: ByteArray) {
        val s = VoiceCall.unpack(buf) ?: return
        heard.add(s); engine?.play(s)
    }

    override fun onVideo(peerId: String, buf: ByteArray) { rx?.push(buf) }

    fun call(vid: Boolean) { video = vid; phase = "calling"; o.hub.sendSignal(Link.id, "invite", vid) }
    fun answer() { o.hub.sendSignal(Link.id, "accept", video); media() }
    fun reply(op: String) { o.hub.sendSignal(Link.id, op, video); end() }
    fun sendFrame(jpeg: ByteArray) = o.hub.sendVideo(Link.id, jpeg)

    private fun media() {
        phase = "active"
        if (video) rx = VideoRx { frame = it }
        engine = VoiceEngine { o.hub.sendVoice(Link.id, VoiceCall.pack(seq++, it)) }.also { it.start() }
    }

    fun end() { engine?.stop(); rx?.stop(); phase = "ended" }
}
