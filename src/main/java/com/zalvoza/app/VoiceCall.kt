/*
 * Runs a one-to-one voice or video call as a state machine whose phase moves between idle,
 * calling, ringing and active. UI actions and signals from the peer become signalling sends and
 * lifecycle changes. Signals from the hub's I/O threads are posted to the main looper, while audio
 * and video packets are handled on the receiving thread after a phase and peer check. activate()
 * starts the voice engine, the optional camera and decoder, the foreground service and a
 * once-a-second liveness tick, and reset() tears them all down and returns to idle with a reason.
 * install() must run before the hub can deliver anything here.
 */
package com.zalvoza.app

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper

/**
 * 1:1 语音 / 视频通话：状态机 + 信令编排。
 *
 *   invite ──(对方响铃)── accept ──(双方打开麦克风开始传音频)── … ── end
 *                       └─ reject        └─ end
 *
 * 音频：本端麦克风 → VoiceEngine → pack → hub.sendVoice；
 * 收到对方音频包 → unpack → VoiceEngine.play。这里只管信令与生命周期。
 */
object VoiceCall : ChatHub.VoiceSink {
    // 音频线格式：12 字节头 + 原样 24-bit PCM
    const val CH = 1          // 单声道
    const val BITS = 24       // 24-bit 原样传输（无编码）
    const val RATE = 48_000   // 48 kHz
    const val FRAME = 480     // 每帧 10 ms = 480 样本
    const val HDR = 12        // [ver=1][ch=1][bits=24][0][rate 4B][seq 4B]，再追加每样本 3 字节的 24-bit PCM

    /**
     * 拼音频包：12 字节头 + 每样本 3 字节的 24-bit PCM。
     */
    fun pack(seq: Int, s: IntArray): ByteArray {
        // For a 480-sample frame the packet is 12 + 480 * 3 = 1452 bytes.
        val out = ByteArray(HDR + s.size * 3)
        out[0] = 1; out[1] = CH.toByte(); out[2] = BITS.toByte(); out[3] = 0
        // Rate (bytes 4–7) and sequence (bytes 8–11) are written most significant byte first, the
        // order unpack reads them back in.
        out[4] = (RATE ushr 24).toByte()
        out[5] = (RATE ushr 16).toByte()
        out[6] = (RATE ushr 8).toByte()
        out[7] = RATE.toByte()
        out[8] = (seq ushr 24).toByte(); out[9] = (seq ushr 16).toByte()
        out[10] = (seq ushr 8).toByte(); out[11] = seq.toByte()
        for (i in s.indices) {
            val off = HDR + i * 3
            Pcm24.writeS24(out, off, s[i])
        }
        return out
    }

    /**
     * 解析对方发来的音频包。成功返回 24-bit 样本，格式不符 / 截断 / 超长则返回 null。
     */
    fun unpack(b: ByteArray): IntArray? {
        // Accepts only whole samples, at least one and at most one second of audio: the largest
        // packet is 12 + 48000 * 3 = 144012 bytes.
        if (b.size < HDR + 3) return null
        if ((b.size - HDR) % 3 != 0) return null
        if (b.size > HDR + RATE * 3) return null
        // Byte 3 and the sequence number are not checked, so out-of-order or repeated packets are
        // still played.
        if (b[0] != 1.toByte() || b[1] != CH.toByte() || b[2] != BITS.toByte()) return null
        // Masking with 0xFF stops sign extension when the big-endian rate is rebuilt from signed
        // bytes.
        val rate = ((b[4].toInt() and 0xFF) shl 24) or ((b[5].toInt() and 0xFF) shl 16) or
            ((b[6].toInt() and 0xFF) shl 8) or (b[7].toInt() and 0xFF)
        if (rate != RATE) return null
        val nSamples = (b.size - HDR) / 3
        val out = IntArray(nSamples)
        for (i in 0 until nSamples) {
            val off = HDR + i * 3
            out[i] = Pcm24.readS24(b, off)
        }
        return out
    }

    /**
     * Fields are volatile because the UI thread writes them while the receive and audio threads
     * read phase, peerId, muted and the counters.
     */
    class State {
        @Volatile var phase: String = "idle"      // idle / calling / ringing / active
        @Volatile var peerId: String? = null      // 通话对方
        @Volatile var since: Long = 0L            // calling/ringing = 开始时间；active = 接通时间
        @Volatile var muted: Boolean = false
        @Volatile var speakerOn: Boolean = true   // 公放
        @Volatile var reason: String = ""         // 上次结束原因
        @Volatile var rx: Int = 0     // 收到音频包数（仅诊断）
        @Volatile var tx: Int = 0     // 发出音频包数（仅诊断）
        @Volatile var video: Boolean = false      // 本通是否视频通话
        @Volatile var camOn: Boolean = true       // 本地摄像头开关
        @Volatile var tier: Int = 0               // 视频档位索引
        @Volatile var camOk: Boolean = false      // 视频侧是否实际开摄像头并推流
        @Volatile var lastVideoRx: Long = 0L
    }

    val st = State()

    private val ui = Handler(Looper.getMainLooper())
    private val hub get() = ChatNet.hub

    @Volatile private var engine: VoiceEngine? = null
    @Volatile private var cam: CameraEngine? = null
    @Volatile private var vrx: VideoRx? = null
    @Volatile var onRemoteFrame: ((Bitmap) -> Unit)? = null   // 监听层注册，渲染对方画面
    @Volatile var onLocalFrame: ((Bitmap) -> Unit)? = null    // 本地回显
    @Volatile var onChange: (() -> Unit)? = null
    /**
     * seq numbers outgoing audio packets and lost counts consecutive failed connectivity ticks.
     * activate and reset both zero them.
     */
    private var seq = 0
    private var lost = 0
    private var inviteSent = false
    private var inviteRun: Runnable? = null
    private var tickRun: Runnable? = null
    private var timeoutRun: Runnable? = null

    /** 主动发起（UI 线程）：calling，等对方接听/拒绝/超时。 */
    fun start(peerId: String, video: Boolean = false, tier: Int = VideoTiers.saved()): Boolean {
        // Returns false if any call is already in progress, so a second start never overwrites the
        // current peer.
        if (st.phase != "idle") return false
        st.video = video; st.tier = tier.coerceIn(0, VideoTiers.ALL.size - 1); st.camOn = true
        st.phase = "calling"; st.peerId = peerId; st.since = System.currentTimeMillis()
        st.reason = ""
        inviteSent = false
        ChatNet.start()
        // The ring timeout is measured from t0, captured once, so resending the invite does not
        // extend it.
        val t0 = System.currentTimeMillis()
        // 每秒检查一次：invite 尚未发出成功就重试，超时未接听则结束。
        val r = object : Runnable { override fun run() {
            // A stale runnable from an earlier call stops itself here instead of rescheduling.
            if (st.phase != "calling" || st.peerId != peerId) return
            if (System.currentTimeMillis() - t0 > RING_TIMEOUT_MS) { sig(peerId, "end"); reset("对方没有接听"); return }
            // Invite is retried every second until a send succeeds. After 40 seconds without an
            // answer the caller sends end and resets.
            if (!inviteSent && sig(peerId, "invite")) inviteSent = true
            ui.postDelayed(this, 1_000)
        } }
        inviteRun = r
        emit()
        // The first run is immediate, so the invite goes out without a one-second delay.
        r.run()
        return true
    }

    /** 接听（UI 线程）。 */
    fun answer() {
        val peer = st.peerId ?: return
        if (st.phase != "ringing") return
        sig(peer, "accept")
        activate()
    }

    /** 拒绝（UI 线程）。 */
    fun decline() {
        if (st.phase != "ringing") return
        st.peerId?.let { sig(it, "reject") }
        reset("已拒绝")
    }

    /** 挂断（UI 线程）：通话中 = 挂断；发起阶段 = 取消。 */
    fun hangup() {
        val ph = st.phase
        if (ph == "idle") return
        st.peerId?.let { sig(it, "end") }
        // A hangup while ringing reports the same reason as decline.
        reset(when (ph) { "active" -> "通话已结束"; "calling" -> "已取消呼叫"; else -> "已拒绝" })
    }

    fun mute(on: Boolean) { st.muted = on; emit() }

    /** 开/关公放。 */
    fun speaker(on: Boolean) { st.speakerOn = on; engine?.setSpeaker(on); emit() }

    /** 翻转摄像头（前/后）。 */
    fun flipCamera() { cam?.flip() }

    /** 开关本地摄像头。 */
    fun camera(on: Boolean) { st.camOn = on; cam?.setEnabled(on); emit() }

    fun setTier(t: Int) {
        // Saving the tier makes the next call start with it through VideoTiers.saved(). The camera
        // reads the new value through its tier lambda.
        st.tier = t.coerceIn(0, VideoTiers.ALL.size - 1); VideoTiers.save(st.tier); cam?.retier(); emit()
    }

    /** 配对被取消：若正与他通话，立刻结束（在 UI 线程执行）。 */
    fun peerGone(peerId: String) {
        // Posted so the reset happens on the UI thread like every other state change.
        ui.post {
            if (st.peerId == peerId && st.phase != "idle") reset("已取消配对")
        }
    }

    // ---- 收到对方信令（收发线程进入）----
    override fun onSignal(peerId: String, op: String, vid: Boolean) {
        // Marshalling every signal to the main looper keeps all phase changes on one thread.
        ui.post { handleSignal(peerId, op, vid) }
    }

    private fun handleSignal(peerId: String, op: String, video: Boolean) {
        if (op == "invite") {
            when {
                st.phase == "idle" -> {
                    // 进入 ringing：被呼方。
                    st.phase = "ringing"; st.peerId = peerId; st.since = System.currentTimeMillis()
                    st.reason = ""; st.video = video; st.camOn = true; st.tier = VideoTiers.saved()
                    // The callee gives up after the same 40-second timeout, sends end and records
                    // a missed call.
                    val r = Runnable { if (st.phase == "ringing" && st.peerId == peerId) { sig(peerId, "end"); reset("未接来电") } }
                    timeoutRun = r
                    ui.postDelayed(r, RING_TIMEOUT_MS)
                    if (Link.listener == null) {
                        // 没有界面在监听：发通知，让用户点开去接听。
                        Notice.chat(peerId, nameOf(peerId), if (video) "📹 邀请你视频通话（点开应用接听）" else "📞 邀请你无损语音通话（点开应用接听）")
                    }
                    emit()
                }
                // Both sides dialled each other: this side accepts, and the peer's own handler
                // activates on receiving that accept.
                st.peerId == peerId && st.phase == "calling" -> {
                    // 双方几乎同时都拨号：自动转换为直接接听，省去再点一次接听。
                    sig(peerId, "accept"); activate()
                }
                st.peerId == peerId && st.phase == "active" -> {
                    // 已与对方通话中又收到 invite：回一个幂等 accept，避免被对方误判为“忙”。
                    sig(peerId, "accept")
                }
                else -> sig(peerId, "busy")   // 正忙 / 已在另一通话 → 回“忙”
            }
            return
        }
        // Apart from invite, signals from anyone other than the current peer are ignored.
        if (st.peerId != peerId) return   // 与当前通话无关
        when (op) {
            "accept" -> if (st.phase == "calling") activate()
            "reject" -> if (st.phase == "calling") reset("对方拒绝了通话")
            "end" -> if (st.phase != "idle") reset(when (st.phase) { "ringing" -> "对方取消了呼叫"; "calling" -> "对方没有接听"; else -> "对方已挂断" })
            "busy" -> if (st.phase == "calling") reset("对方正在通话中")
        }
    }

    // ---- 双方通信音频（收发线程进入）----
    override fun onAudio(peerId: String, buf: ByteArray) {
        // Packets are played directly on the receiving thread. They are dropped silently when no
        // engine exists, the call is not active with this peer, or unpack rejects them.
        val e = engine ?: return
        if (st.phase != "active" || st.peerId != peerId) return
        val s = unpack(buf) ?: return
        st.rx++
        e.play(s)
    }

    override fun onVideo(peerId: String, buf: ByteArray) {
        if (st.phase != "active" || st.peerId != peerId || !st.video) return
        st.lastVideoRx = System.currentTimeMillis()
        // The receive time is stamped before the renderer check, so packets count as received even
        // when nothing is decoded.
        if (onRemoteFrame == null) return
        // 远端方向：仅入队交给 VideoRx 解码，解码出的帧再 post 给 UI。
        vrx?.push(buf)
    }

    // ---- 生命周期（UI 线程）----
    private fun activate() {
        // Clearing the ring and invite timers first stops them from resetting the call that is now
        // active.
        cancelTimers()
        val peer = st.peerId ?: return
        st.phase = "active"; st.since = System.currentTimeMillis(); st.reason = ""
        st.rx = 0; st.tx = 0; seq = 0; lost = 0
        // Video starts before the service so camOk already shows whether the camera was actually
        // opened.
        if (st.video) startVideo(peer)
        // 通话激活时启动前台服务（摄像头已打开时按视频通话启动）。
        CallService.start(st.video && st.camOk)
        val e = VoiceEngine {
            // When muted, a zero-filled frame of the same length is sent, so packets keep flowing
            // with consecutive sequence numbers.
            if (st.phase == "active") { if (hub.sendVoice(peer, pack(seq++, if (st.muted) IntArray(it.size) else it))) st.tx++ }
        }
        engine = e
        // The engine starts on a daemon thread. On failure the reset happens only if this engine
        // is still current, so a late error cannot end a newer call.
        Thread {
            try { e.start() } catch (t: Throwable) {
                ui.post {
                    if (engine === e) {
                        sig(peer, "end"); reset("无法使用麦克风 / 扬声器：${t.message ?: t.javaClass.simpleName}")
                    }
                }
            }
        }.apply { isDaemon = true }.start()
        // 每秒 tick：链路探活（连续 6 次未连接则结束通话）+ 刷新时长显示。
        val r = object : Runnable { override fun run() {
            if (st.phase != "active") return
            // Six consecutive disconnected ticks, about six seconds, end the call locally. No end
            // signal is sent on this path.
            if (hub.isConnected(peer)) lost = 0 else if (++lost >= 6) { reset("连接已断开"); return }
            emit()
            ui.postDelayed(this, 1_000)
        } }
        tickRun = r
        ui.postDelayed(r, 1_000)
        emit()
    }

    /** 开摄像头（视频通话）：本地采集编码推流 + 本地回显 + 远端解码输出。 */
    private fun startVideo(peer: String) {
        // The decoder is created even without camera permission, so the remote picture can still
        // be shown.
        vrx = VideoRx { f -> if (onRemoteFrame != null) ui.post { onRemoteFrame?.invoke(f) } }
        st.camOk = false
        // camOk becomes true only once permission is granted. onFail later clears cam and camOk on
        // the UI thread.
        if (Link.app.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            val ce = CameraEngine(
                tier = { st.tier },
                send = { au -> if (st.phase == "active" && st.camOn) hub.sendVideo(peer, au) },
                local = { f -> if (onLocalFrame != null) ui.post { onLocalFrame?.invoke(f) } },
                onFail = { ui.post { if (cam != null) { cam?.stop(); cam = null; st.camOk = false; emit() } } },
            )
            cam = ce
            st.camOk = true
            ce.start()
        }
    }

    private fun stopVideo() {
        cam?.stop(); cam = null
        vrx?.stop(); vrx = null
        st.camOk = false
    }

    private fun cancelTimers() {
        timeoutRun?.let { ui.removeCallbacks(it) }; timeoutRun = null
        inviteRun?.let { ui.removeCallbacks(it) }; inviteRun = null
        tickRun?.let { ui.removeCallbacks(it) }; tickRun = null
    }

    /**
     * Timers are cancelled before teardown so no tick or timeout runs against a half-reset call.
     * rx, tx and tier keep their values until the next activate.
     */
    private fun reset(reason: String) {
        cancelTimers()
        stopVideo()
        engine?.stop(); engine = null
        CallService.stop()
        // reason is kept so the UI can show why the last call ended.
        st.phase = "idle"; st.peerId = null; st.muted = false; st.video = false; st.camOn = true; st.reason = reason
        seq = 0; lost = 0
        emit()
    }

    private fun nameOf(id: String): String =
        Link.pairs().firstOrNull { it.id == id }?.name ?: "对方"
    /**
     * Listeners always run on the main thread, even when state changed on another thread.
     */
    private fun emit() { ui.post { onChange?.invoke() } }
    /**
     * Returns the hub's send result. Exceptions count as a failed send, which the invite retry
     * loop relies on.
     */
    private fun sig(id: String, op: String): Boolean = try {
        hub.sendSignal(id, op, st.video)
    } catch (_: Exception) {
        false
    }    // 发送异常视为发送失败

    /** 注册为通话引擎：把收发线程的回调转进状态机。 */
    fun install() { hub.voice = this }

    /**
     * Ring timeout shared by the caller's invite loop and the callee's ringing timer.
     */
    private const val RING_TIMEOUT_MS = 40_000L
}
