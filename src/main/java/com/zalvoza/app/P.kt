/*
 * Packet framing and handshake crypto shared by Session, Link, Relay, ChatNet, FileXfer, Browse and
 * ScreenSource. A packet is a 16-byte big-endian header (type u8, flags u8, two zero bytes, payload
 * length i32, pts i64) followed by the payload; readPkt in Net.kt reads it back.
 */
package com.zalvoza.app

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/** 协议包头与握手口令运算。 */
object P {
    private val rnd = SecureRandom()

    fun randomHex(nBytes: Int): String = ChatCrypto.hex(ByteArray(nBytes).also { rnd.nextBytes(it) })

    private fun hmac(key: String, msg: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
            doFinal(msg.toByteArray(Charsets.UTF_8))
        }

    /** HMAC-SHA256(key, msg)，小写十六进制。 */
    fun hmacHex(key: String, msg: String): String = ChatCrypto.hex(hmac(key, msg))

    /** 接入端向连出端证明自己也知道口令：绑定双方 nonce，与 auth 不同。 */
    fun proofHex(pin: String, nonce: String, cn: String): String = hmacHex(pin, "proof:$nonce:$cn")

    /** 定长比较。 */
    fun constEq(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    /** 本端能力。 */
    fun capsJson(): JSONArray = JSONArray().put("chat")

    fun parseCaps(a: JSONArray?): Set<String> =
        if (a == null) emptySet() else (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }.toSet()

    /** 配对时把本端 PIN [x] 用对端口令与 nonce 派生的密钥流遮住（十六进制）。 */
    fun maskPin(pin: String, nonce: String, x: String): String =
        ChatCrypto.hex(xor(x.toByteArray(Charsets.UTF_8), pin, nonce))

    /** [maskPin] 的逆运算；格式不对返回空串。 */
    fun unmaskPin(pin: String, nonce: String, masked: String): String {
        if (masked.length % 2 != 0 || !masked.matches(Regex("[0-9a-f]*"))) return ""
        return String(xor(ChatCrypto.unhex(masked), pin, nonce), Charsets.UTF_8)
    }

    private fun xor(b: ByteArray, pin: String, nonce: String): ByteArray {
        val k = hmac(pin, "pk:$nonce")
        return ByteArray(b.size) { (b[it].toInt() xor k[it % k.size].toInt()).toByte() }
    }

    /** 只含包头、负载区留空（调用方从偏移 16 拷入 [len] 字节）。 */
    fun newPkt(type: Int, flags: Int, pts: Long, len: Int): ByteArray {
        val b = ByteArray(16 + len)
        ByteBuffer.wrap(b).put(type.toByte()).put(flags.toByte()).putShort(0).putInt(len).putLong(pts)
        return b
    }

    fun jsonPkt(type: Int, json: JSONObject): ByteArray {
        val d = json.toString().toByteArray(Charsets.UTF_8)
        return newPkt(type, 0, 0L, d.size).also { System.arraycopy(d, 0, it, 16, d.size) }
    }
}
