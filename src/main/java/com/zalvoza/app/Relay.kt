/*
 * Keeps a long-lived control connection to the configured relay and registers this device's id on
 * it. Whenever the relay sends a dial event with a token, it opens a separate data socket and
 * hands that socket to Link. In the other direction, dial asks the relay for a peer by id and
 * returns the socket once the relay answers ok, and tryConnect wraps this to build a Session from
 * a paired pin. Settings are re-read from Link.prefs on every call, so edits apply at the next
 * connect. Only the loop thread sets ctl to a new socket, and restart closes that socket so the
 * blocked read fails and the loop reconnects.
 */
package com.zalvoza.app

import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import org.json.JSONObject

/** 中继客户端：控制连接向中继登记本机 id（reg），收到 dial 时起数据连接；
 *  dial() 主动经中继连对端（want）。 */
object Relay {
    fun enabled() = Link.prefs.getBoolean("relay_on", false)
    fun host() = Link.prefs.getString("relay_host", "")?.trim().orEmpty()
    /**
     * The port falls back to 47802 both when it is unset and when the stored text is not an
     * integer, e.g. "abc" gives 47802.
     */
    fun port() = Link.prefs.getString("relay_port", "47802")?.toIntOrNull() ?: 47802
    fun secret() = Link.prefs.getString("relay_secret", "") ?: ""      // 中继密钥：key = HMAC(secret, id)
    /**
     * This gates start, the loop condition and tryConnect, so switching relay off or clearing the
     * host ends the loop at its next pass.
     */
    fun configured() = enabled() && host().isNotEmpty()

    /** 该 id 在本中继的密钥 key = hmac(secret, id)；secret 空 → 空串。 */
    private fun keyFor(id: String): String {
        val s = secret()
        return if (s.isEmpty()) "" else P.hmacHex(s, id)
    }

    @Volatile private var ctl: Socket? = null
    /**
     * This is true while a loop thread runs; start checks it to avoid launching a second relay-ctl
     * thread, and the loop clears it on exit.
     */
    @Volatile private var loopOn = false

    fun start() {
        if (!configured() || loopOn) return
        loopOn = true
        thread(isDaemon = true, name = "relay-ctl") { loop() }
    }
    fun restart() {                       // 关掉当前控制连接，让循环按新参数重连
        errMsg = null
        try { ctl?.close() } catch (_: Exception) {}
        ctl = null
        // If the loop has already exited, because it was refused or disabled, a new one starts;
        // otherwise the running loop hits the closed socket and reconnects.
        if (configured() && !loopOn) start()
    }

    @Volatile var errMsg: String? = null   // 中继拒绝 reg 时给出的原因（MainActivity 的设置里显示）
        private set

    private fun loop() {
        // This is the delay after a failed connect. It goes 3000, 6000, 12000, 24000, then stays
        // at 30000, and resets once reg is sent.
        var backoff = 3000L
        while (configured()) {
            try {
                val s = Socket()
                s.tcpNoDelay = true
                s.connect(InetSocketAddress(host(), port()), 8000)
                s.soTimeout = 40000             // 读超时 → readLine 抛 RetryPing，发 ping 探测
                ctl = s
                s.getOutputStream().write((JSONObject().put("a", "reg").put("id", Link.id)
                    .put("k", keyFor(Link.id)).toString() + "\n").toByteArray())
                s.getOutputStream().flush()
                backoff = 3000L
                val inp = java.io.BufferedInputStream(s.getInputStream(), 4096)
                var fails = 0                   // 连续读超时次数，收到一行就清零
                while (true) {
                    // With the 40 s read timeout, the first two silent windows each send a ping,
                    // and the third breaks out, so about 120 s of silence forces a reconnect.
                    val line = try { readLine(inp) } catch (_: RetryPing) {
                        // 读超时：发 ping 探测，连续 3 次超时才判半死重连
                        if (++fails >= 3) break
                        try {
                            s.getOutputStream().write("{\"a\":\"ping\"}\n".toByteArray()); s.getOutputStream().flush()
                        } catch (_: Exception) { break }
                        continue
                    } ?: break              // EOF → 重连
                    fails = 0
                    // Lines that are not JSON, or carry other actions, are ignored but still reset
                    // fails.
                    val m = try { JSONObject(line) } catch (_: Exception) { null }
                    if (m != null && m.optString("a") == "err") {        // 中继拒绝：记下原因，退出循环不再重连
                        errMsg = m.optString("msg", "中继拒绝登记")
                        try { s.close() } catch (_: Exception) {}
                        if (ctl === s) ctl = null
                        loopOn = false
                        return
                    }
                    if (m != null && m.optString("a") == "dial") {       // 对端要连本机 → 起数据连接
                        val tok = m.optString("tok"); if (tok.isNotEmpty()) openData(tok)
                    }
                }
                try { s.close() } catch (_: Exception) {}
                if (ctl === s) ctl = null
                // After an established connection ends, the wait is a fixed 3 s rather than the
                // backoff.
                try { Thread.sleep(3000L) } catch (_: InterruptedException) {}
                continue
            } catch (_: Exception) { }
            // This is reached only when connect, reg or a read throws, including after restart
            // closes the socket.
            try { ctl?.close() } catch (_: Exception) {}
            ctl = null
            try { Thread.sleep(backoff) } catch (_: InterruptedException) {}
            backoff = minOf(backoff * 2, 30_000L)
        }
        loopOn = false
    }

    private class RetryPing : Exception()       // readLine 读超时用的内部信号：探测，不是真断

    /** 读控制连接一行事件（"\n"结尾）。读超时抛 RetryPing；
     *  EOF 或一行超过 4096 字节返回 null。 */
    private fun readLine(inp: java.io.InputStream): String? {
        val bos = java.io.ByteArrayOutputStream()
        while (true) {
            val b = try { inp.read() } catch (_: java.net.SocketTimeoutException) { throw RetryPing() }
            // The bytes are decoded with the platform default charset, and the newline is not
            // kept.
            if (b < 0) return null; if (b == 10) return String(bos.toByteArray()); bos.write(b)
            // The check comes after the write, so a 4096-byte line passes and the 4097th byte
            // aborts.
            if (bos.size() > 4096) return null  // 防坏流
        }
    }

    /** 收到 dial：起一条独立 TCP 到中继报这个 tok，然后交给 Link.onRelaySocket。 */
    private fun openData(tok: String) {
        // Each dial gets its own thread so the control loop keeps reading, and a failed data
        // connect is dropped silently.
        thread(isDaemon = true, name = "relay-data") {
            try {
                val d = Socket()
                d.tcpNoDelay = true
                d.connect(InetSocketAddress(host(), port()), 8000)
                d.getOutputStream().write((JSONObject().put("a", "data").put("tok", tok).toString() + "\n").toByteArray())
                d.getOutputStream().flush()
                Link.onRelaySocket(d)
            } catch (_: Exception) { }
        }
    }

    /** 本端主动连对端：拨中继 → want(peerId)，中继回 ok 后交回该连接；
     *  否则抛带原因的 IOException。 */
    fun dial(peerId: String, timeoutMs: Int = 25000): Socket {
        // The 8 s connect timeout is fixed; timeoutMs bounds only the wait for the relay's
        // one-line reply.
        val s = Socket(); s.tcpNoDelay = true
        s.connect(InetSocketAddress(host(), port()), 8000); s.soTimeout = timeoutMs
        try {
            s.getOutputStream().write((JSONObject().put("a", "want").put("id", peerId).put("k", keyFor(peerId)).toString() + "\n")
                .toByteArray()); s.getOutputStream().flush()
        } catch (e: java.io.IOException) { try { s.close() } catch (_: Exception) {}; throw e }
        val inp = s.getInputStream(); val bos = java.io.ByteArrayOutputStream()
        try {
            // This reads the raw stream byte by byte, so no bytes after the reply line are
            // consumed from the socket the caller receives.
            while (true) { val b = inp.read(); if (b < 0) { try { s.close() } catch (_: Exception) {}; throw java.io.IOException("中继已断开") }
                if (b == 10) break; bos.write(b); if (bos.size() > 4096) { try { s.close() } catch (_: Exception) {}; throw java.io.IOException("中继协议错误") } }
        } catch (_: java.net.SocketTimeoutException) { try { s.close() } catch (_: Exception) {}; throw java.io.IOException("中继超时（对方可能不在线）") }
        catch (e: java.io.IOException) { try { s.close() } catch (_: Exception) {}; throw e }
        val m = try { JSONObject(String(bos.toByteArray())) } catch (_: Exception) { try { s.close() } catch (_: Exception) {}; throw java.io.IOException("中继协议错误") }
        // Anything other than a=ok closes the socket, and the relay's msg, or a default, goes into
        // the exception text.
        if (m.optString("a") != "ok") { val why = m.optString("msg", "对方不在线"); try { s.close() } catch (_: Exception) {}; throw java.io.IOException("中继：$why") }
        s.soTimeout = 0            // 交回前取消读超时
        return s
    }

    /** 按 pin 在配对库找对端 id → 经中继 dial → 建 Session。
     *  未配置中继、找不到配对或连接失败 → null。 */
    fun tryConnect(pin: String, mode: String, name: String, ctl: String, extra: JSONObject?): Session? {
        if (!configured()) return null
        // The first pairing whose pin matches supplies the peer id to dial.
        val dev = Link.pairs().find { it.pin == pin }?.id ?: return null
        // Any failure in dial or connectOver becomes null, so the caller cannot tell the causes
        // apart.
        return try { Session.connectOver(dial(dev), pin, mode, name, ctl, extra) } catch (_: Exception) { null }
    }
}
