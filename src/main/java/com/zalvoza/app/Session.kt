/*
 * Wraps one connected socket as a packet session used by both the dialing and the accepting side,
 * and builds it only after a handshake has passed. The accepting side sends a hello (type 2)
 * carrying a nonce, checks the auth in the reply (type 1), and later answers with accept (type 3)
 * or reject (type 4). The dialing side reads that hello, sends its own with a client nonce, and
 * checks the proof it gets back. start() launches reader, writer and watchdog threads; sendHi and
 * sendVideo share one lock and condition with the writer, and close() is the single teardown that
 * reports to the handler.
 */
package com.zalvoza.app

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.ArrayDeque
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * 协议会话：连出端与接入端共用。
 * 握手后起读、写、看门狗三个线程；写出时高优先级队列先于视频队列，视频带积压上限（超限清队列并等关键帧）。
 * 保活 ping + 收包时间看门狗。对端版本 <2 时保留旧口令模式。
 */
class Session private constructor(
    private val sock: Socket,
    private val din: DataInputStream,
    private val out: OutputStream,
    val isServer: Boolean   // true=接入端 false=连出端
) {
    /**
     * Assigned in start() before any thread is launched; a close() that runs before start() skips
     * onClosed because this is still null.
     */
    private var handler: SessionHandler? = null

    // 握手结果
    @Volatile var peerName = ""
    @Volatile var peerPlatform = ""
    @Volatile var mode = ""
    @Volatile var nonce = ""                    // 接入端选的鉴权 nonce
    @Volatile var hello: JSONObject? = null     // 接入端收到的原始 Hello
    @Volatile var ctlReq = false                // 接入端：对端是否请求了受控
    @Volatile var ctlAllowed = false            // 接入端：是否允许对端的受控请求
    /**
     * Stays 1 unless the peer's version is accepted; the dialing side sets it to the negotiated
     * version only when the proof matched.
     */
    @Volatile var peerVer = 1
    @Volatile var peerId = ""
    @Volatile var peerCaps: Set<String> = emptySet()
    @Volatile var clientNonce = ""              // 握手用的客户端 cn
    @Volatile var hsNonce = ""                  // 握手用的接入端 nonce
    @Volatile var hsCn = ""                     // 握手用的连出端 cn
    @Volatile var authPin = ""                  // 接入端计算 proof 用的配对口令
    /**
     * Dialing side: true only when the proof matched, "req" was sent and the ack granted ctl.
     * Accepting side: true when a ver≥2 hello carries ctl "grant".
     */
    @Volatile var canControl = false

    @Volatile var alive = true
    /**
     * Checked only by sendVideo; sendVideoRaw bypasses it.
     */
    @Volatile var maxBacklog = 600_000          // 队列积压上限（字节）；调用方可压低/调高

    /**
     * Guards the one-time teardown, while alive is the flag the loops poll.
     */
    private val closed = AtomicBoolean(false)
    private val lock = ReentrantLock()
    private val cond = lock.newCondition()
    private val hi = ArrayDeque<ByteArray>()    // 控制/ping 等高优先级包
    private val vq = ArrayDeque<ByteArray>()    // 视频
    /**
     * Sum of the sizes in vq; every change happens under lock, in sendVideo, sendVideoRaw,
     * nextPacket and resetVideo.
     */
    private var vqBytes = 0
    /**
     * While set, sendVideo refuses every non-key packet until a key packet is queued.
     */
    private var needKey = false

    /**
     * Refreshed by the reader on every packet, pongs included; the watchdog measures silence from
     * it.
     */
    @Volatile private var lastRx = System.currentTimeMillis()
    /**
     * Read and written only by the writer thread.
     */
    private var lastPing = 0L
    /**
     * Any value above 0 overrides both the screen-based and the LAN-based limits.
     */
    @Volatile var fixedIdleMs = 0L
    var onCongestion: (() -> Unit)? = null      // 视频队列积压超限时回调
    /** 看门狗超时：LAN 6s、非 LAN 15s；屏灭时至少 30s。 */
    @Volatile var idleLimitMs: Long = 6000

    /** 对端 IP。 */
    val remoteIp: String get() = (sock.remoteSocketAddress as? InetSocketAddress)?.address?.hostAddress ?: ""

    // 底层句柄
    val rawSocket: Socket get() = sock
    val rawIn: DataInputStream get() = din
    val rawOut: OutputStream get() = out

    fun start(h: SessionHandler) {
        handler = h
        lastRx = System.currentTimeMillis()
        // An empty IP or a LAN peer gets 6 s and other peers get 15 s; if the check throws, the
        // previous value stays.
        runCatching { idleLimitMs = if (remoteIp.isEmpty() || Link.isLanPeer(remoteIp)) 6000L else 15_000L }
        runCatching {
            // Removes the handshake read timeout (70 s or 5 s), so reads block with no limit and
            // liveness rests on the watchdog alone.
            sock.soTimeout = 0; sock.keepAlive = true; sock.sendBufferSize = 256 * 1024
        }
        thread(name = "sess-rd", isDaemon = true, block = ::readLoop)
        thread(name = "sess-wr", isDaemon = true, block = ::writeLoop)
        thread(name = "sess-wd", isDaemon = true) {
            while (alive) {
                runCatching { Thread.sleep(1000) }
                // 固定上限优先；否则屏亮用 idleLimitMs，屏灭至少 30s
                val limit = if (fixedIdleMs > 0) fixedIdleMs
                            else if (Link.screenOn()) idleLimitMs
                            else maxOf(idleLimitMs, 30_000L)
                // Example: idleLimitMs 15000 with the screen off gives a 30000 limit, so 31 s
                // without any packet closes the session.
                if (System.currentTimeMillis() - lastRx > limit) close("连接超时")
            }
        }
    }

    /** 接入端：发送 HelloAck（可含受控授权与 proof）。 */
    fun accept() {
        val ack = JSONObject().put("ok", true)
        // ctl is sent only when the peer asked for control.
        if (ctlReq) ack.put("ctl", ctlAllowed)
        // clientNonce is set only for a ver≥2 peer with a well-formed cn; otherwise the ack
        // carries only ok (and ctl).
        if (clientNonce.isNotEmpty())
            ack.put("ver", 2).put("proof",
                with(P) { proofHex(authPin, nonce, clientNonce) })
        out.write(P.jsonPkt(3, ack))
    }

    fun reject(reason: String) {
        // Does not go through close(), so onClosed is not called; setting closed makes any later
        // close() return at once.
        runCatching { out.write(P.jsonPkt(4, JSONObject().put("reason", reason))) }
        closed.set(true); alive = false
        runCatching { sock.close() }
    }

    // 发送入口（调用方多线程安全）
    fun sendHi(b: ByteArray) {
        // After shutdown, packets are dropped without notice.
        lock.withLock { if (!alive) return; hi.addLast(b); cond.signalAll() }
    }

    fun sendCtrl(j: JSONObject) = sendHi(P.jsonPkt(5, j))

    fun resetVideo() {
        // After this, the next video packet sendVideo accepts must be a key packet.
        lock.withLock { vq.clear(); vqBytes = 0; needKey = true }
    }

    /** 返回 false 表示丢弃（非关键帧等待重同步）；积压超上限会清空队列并回调 onCongestion。 */
    fun sendVideo(pkt: ByteArray, key: Boolean): Boolean {
        var dropped = false
        var ok = false
        lock.withLock {
            if (!alive) return false
            if (needKey && !key) return false
            // The vqBytes > 0 test lets one packet larger than maxBacklog into an empty queue.
            // Example: 550000 queued, a 100000 packet arrives, 650000 > 600000, so the queue is
            // cleared; a key packet is then queued alone, while a non-key one is dropped and
            // needKey stays set.
            if (vqBytes > 0 && vqBytes + pkt.size > maxBacklog) {
                vq.clear(); vqBytes = 0; needKey = true; dropped = true
            }
            if (!dropped || key) {
                if (key) needKey = false
                vq.addLast(pkt); vqBytes += pkt.size; cond.signalAll(); ok = true
            }
        }
        // Invoked after the lock is released, so the callback never runs while the queue lock is
        // held.
        if (dropped) onCongestion?.invoke()
        return ok
    }

    /** 块传输调参：发送缓冲放大到 1MB。 */
    fun tuneForBulk() { runCatching { sock.sendBufferSize = 1_048_576 } }

    /** 诊断：视频队列当前积压字节。 */
    fun videoQueued(): Int = lock.withLock { vqBytes }

    /** 诊断：高优先级队列积压字节。 */
    fun hiQueued(): Long = lock.withLock { var n = 0L; for (b in hi) n += b.size; n }

    /** 无差别入队（不检查积压上限与关键帧）。 */
    fun sendVideoRaw(pkt: ByteArray) {
        lock.withLock {
            if (!alive) return
            vq.addLast(pkt); vqBytes += pkt.size; cond.signalAll()
        }
    }

    private fun nextPacket(): ByteArray? = lock.withLock {
        // Waits at most 300 ms so the writer can recheck alive and the ping interval; hi is always
        // drained before any video.
        if (alive && hi.isEmpty() && vq.isEmpty()) cond.await(300, TimeUnit.MILLISECONDS)
        hi.pollFirst() ?: vq.pollFirst()?.also { vqBytes -= it.size }
    }

    private fun writeLoop() {
        try {
            while (alive) {
                // 每秒发一次 ping 保活
                val now = System.currentTimeMillis()
                if (now - lastPing >= 1000) {
                    lastPing = now
                    // The ping carries a microsecond timestamp, which the peer echoes back in its
                    // pong.
                    sendHi(P.newPkt(20, 0, System.nanoTime() / 1000, 0))
                }
                // A null after the wait timeout just loops back to the ping check.
                val b = nextPacket() ?: continue
                out.write(b)
            }
        } catch (e: Exception) {
            close("发送失败: ${e.message}")
        }
    }

    private fun readLoop() {
        try {
            while (alive) {
                val p = readPkt(din)
                lastRx = System.currentTimeMillis()
                when (p.type) {
                    // The pong echoes the ping's pts so the sender can match it.
                    20 -> sendHi(P.newPkt(21, 0, p.pts, 0))   // ping → 回 pong
                    21 -> { /* pong：只刷新收包时间 */ }
                    else -> handler?.onPacket(this, p)
                }
            }
        } catch (e: Exception) {
            // If alive is already false, the session was closing and the read failed because the
            // socket was closed.
            close(if (alive) "连接断开: ${e.message}" else "已关闭")
        }
    }

    fun close(reason: String) {
        // Only the first caller gets past this, so onClosed fires at most once.
        if (!closed.compareAndSet(false, true)) return
        alive = false
        // Wakes a writer blocked in await so it sees alive is false and exits.
        lock.withLock { cond.signalAll() }
        runCatching { sock.close() }
        handler?.onClosed(this, reason)
    }

    companion object {
        /**
         * 连出端：解析主机后直连握手；直连失败且非配对模式时尝试中继。
         */
        fun connect(host: String, port: Int, pin: String, mode: String, name: String,
                    ctl: String = "", extra: JSONObject? = null): Session {
            // The resolved address is recorded with notePath only after a direct connect succeeds.
            val fresh = Link.resolveHost(host, port, pin)
            try {
                return connectHost(fresh, port, pin, mode, name, ctl, extra)
                    .also { Link.notePath(pin, fresh) }
            } catch (e: IOException) {
                // 直连失败：非配对模式落中继
                if (mode != "pair") Relay.tryConnect(pin, mode, name, ctl, extra)?.let { return it }
                // The direct error is rethrown in pair mode or when the relay gives no session.
                throw e
            }
        }

        private fun connectHost(host: String, port: Int, pin: String, mode: String, name: String,
                                ctl: String, extra: JSONObject? = null): Session {
            val s = Socket()
            s.tcpNoDelay = true
            // 6 s connect timeout; the socket is closed before the error propagates.
            try { s.connect(InetSocketAddress(host, port), 6000) }
            catch (e: Exception) { runCatching { s.close() }; throw e }
            return connectOver(s, pin, mode, name, ctl, extra)
        }

        /**
         * 在已建连的 socket 上做应用层握手（V2 proof、V1 降级）并建会话。
         * @param extra 附加到 hello 的字段
         */
        internal fun connectOver(s: Socket, pin: String, mode: String, name: String,
                                 ctl: String, extra: JSONObject? = null): Session {
            try {
                // 70 s read timeout bounds the handshake reads; start() later clears it.
                s.tcpNoDelay = true; s.soTimeout = 70_000
                val din = DataInputStream(BufferedInputStream(s.getInputStream(), 65536))
                val out = s.getOutputStream()
                val hello = readPkt(din)
                if (hello.type != 2) throw IOException("协议不匹配")
                val h = hello.json()
                // 版本协商：发送本端 cn，对端据此回传 proof
                val cn = with(P) { randomHex(16) }
                // auth is built from the pin and the accepting side's nonce; acceptClient builds
                // the same value and compares the two.
                val myHello = JSONObject().put("ver", 2).put("name", name).put("platform", "android")
                    .put("mode", mode).put("id", Link.id).put("caps", with(P) { capsJson() })
                    .put("cn", cn).put("auth", with(P) { hmacHex(pin, h.getString("nonce")) })
                // extra is copied before ctl and the pair fields, so those later puts win on a
                // clash.
                extra?.keys()?.forEach { myHello.put(it, extra.get(it)) }
                if (ctl.isNotEmpty()) myHello.put("ctl", ctl)
                if (mode == "pair") myHello.put("port", 47800)
                    .put("pk", with(P) { maskPin(pin, h.getString("nonce"), Link.pin) })
                    .put("ips", JSONArray(Link.lanIps()))
                out.write(P.jsonPkt(1, myHello))
                val ack = readPkt(din)
                if (ack.type == 4) {
                    val reason = ack.json().optString("reason", "被拒绝")
                    throw IOException(reason)
                }
                if (ack.type != 3) throw IOException("协议不匹配")
                val a = runCatching { ack.json() }.getOrElse { JSONObject() }
                // Example: hello ver 2 and an ack with no ver give eff 2; it is used only when the
                // proof matched.
                val eff = maxOf(h.optInt("ver", 1), a.optInt("ver", 1))
                val ok = with(P) {
                    constEq(a.optString("proof"), proofHex(pin, h.getString("nonce"), cn)) }
                // 对端 ver≥2 或该口令曾完成过 V2 校验时，proof 必须通过
                if ((h.optInt("ver", 1) >= 2 || Link.requiresProof(pin)) && !ok)
                    throw IOException("对方未通过身份校验，已断开（可能不是你要连接的设备）")
                return Session(s, din, out, false).apply {
                    peerName = h.optString("name"); peerPlatform = h.optString("platform")
                    peerId = h.optString("id"); peerVer = if (ok) eff else 1
                    peerCaps = with(P) { parseCaps(h.optJSONArray("caps")) }
                    this.mode = mode; hsNonce = h.getString("nonce"); hsCn = cn
                    // Control requires the matched proof as well as the peer's grant in the ack.
                    canControl = ok && ctl == "req" && a.optBoolean("ctl", false)
                    if (ok) Link.noteV2(pin)
                }
            } catch (e: Exception) { runCatching { s.close() }; throw e }
        }

        /** 接入端：发送 Hello 并验证对端。 */
        fun acceptClient(s: Socket, pin: String, name: String): Session {
            try {
                // Limits each handshake read to 5 s.
                s.tcpNoDelay = true; s.soTimeout = 5000
                val din = DataInputStream(BufferedInputStream(s.getInputStream(), 65536))
                val out = s.getOutputStream()
                val nonce = with(P) { randomHex(16) }
                val hello = JSONObject().put("nonce", nonce).put("name", name)
                    .put("platform", "android").put("ver", 2).put("id", Link.id)
                    .put("caps", with(P) { capsJson() })
                out.write(P.jsonPkt(2, hello))
                val p = readPkt(din)
                if (p.type != 1) throw IOException("bad hello")
                val h = p.json()
                val expect = with(P) { hmacHex(pin, nonce) }
                // On a mismatch a reject packet is sent, then the throw lets the catch close the
                // socket.
                if (h.optString("auth") != expect) {
                    runCatching {
                        out.write(P.jsonPkt(4, JSONObject().put("reason", "配对已失效，请用手机重新扫码配对")))
                    }
                    Thread.sleep(1500)
                    throw IOException("auth failed")
                }
                // Cleared before the session exists so the reader thread blocks with no limit.
                s.soTimeout = 0
                return Session(s, din, out, true).apply {
                    peerName = h.optString("name", "未知设备"); peerPlatform = h.optString("platform")
                    mode = h.optString("mode"); this.hello = h; this.nonce = nonce
                    hsNonce = nonce                   // 己方本次 nonce
                    hsCn = h.optString("cn")          // 对端发来的 cn
                    authPin = pin
                    peerVer = h.optInt("ver", 1)
                    peerId = h.optString("id")
                    peerCaps = with(P) { parseCaps(h.optJSONArray("caps")) }
                    // 对端 cn 格式合法时才记下，accept 时据此回 proof
                    val cn = h.optString("cn")
                    // cn must be 16 to 64 lowercase hex characters; otherwise clientNonce stays
                    // empty and accept() sends no proof.
                    if (peerVer >= 2 && cn.matches(Regex("[0-9a-f]{16,64}"))) clientNonce = cn
                    // ctl requests and grants are honoured only from ver≥2 peers; a v1 peer leaves
                    // ctlReq and canControl false.
                    if (peerVer >= 2) {
                        ctlReq = h.optString("ctl") == "req"
                        canControl = h.optString("ctl") == "grant"
                    }
                }
            } catch (e: Exception) { runCatching { s.close() }; throw e }
        }
    }
}
