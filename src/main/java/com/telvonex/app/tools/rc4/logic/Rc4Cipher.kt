/*
 * Turns text into RC4 ciphertext and back. encrypt and decrypt encode the key with the chosen
 * charset and then call crypt. crypt rebuilds the permutation from the key on every call, so
 * applying it twice with one key restores the input. encrypt renders the result as plain text, hex
 * or Base64, while decrypt first parses its input by that format. Problems come back as Empty or
 * Failed results rather than as exceptions.
 */
package com.telvonex.app.tools.rc4.logic

import java.nio.charset.Charset
import java.util.Base64

/**
 * RC4 对称加解密：KSA 初始化 + PRGA keystream 异或。
 *
 * 关键不变量：
 * - 加密和解密都调用 `crypt`，因为 XOR 的逆就是它自己。
 * - 同一个密钥两次 crypt 必须能还原原文。
 * - 密钥为空 → IllegalArgumentException。
 * - 解密时密文按用户选的格式（PLAIN/HEX/BASE64）转成 ByteArray 再异或；
 *   密文端没有"原文必须能被合法解码要报错"这种约束，直接按所选字符集解码即可。
 */
object Rc4Cipher {

    /** 字符集选项。Charset 实例在运行时按名字查找。 */
    enum class TextCharset(val label: String, val charsetName: String) {
        US_ASCII("US-ASCII", "US-ASCII"),
        UTF_8("UTF-8", "UTF-8"),
        UTF_16("UTF-16", "UTF-16"),
        UTF_32("UTF-32", "UTF-32"),
        GBK("GBK", "GBK"),
        GB2312("GB2312", "GB2312"),
        GB18030("GB18030", "GB18030")
    }

    /** 输出 / 输入文本的格式：原文 / 十六进制 / Base64。 */
    enum class TextFormat(val label: String) {
        PLAIN("原文"),
        HEX("十六进制"),
        BASE64("Base64")
    }

    sealed interface Result {
        data class Success(val text: String) : Result
        data class Failed(val message: String) : Result
        data object Empty : Result
    }

    /** RC4 核心：KSA + PRGA。密钥空时抛 IllegalArgumentException。 */
    fun crypt(key: ByteArray, data: ByteArray): ByteArray {
        // encrypt and decrypt never reach this, because they return Empty for an empty key text
        // and non-empty text encodes to at least one byte.
        require(key.isNotEmpty()) { "密钥不能为空" }
        val s = IntArray(256)
        for (i in s.indices) s[i] = i
        var j = 0
        for (i in s.indices) {
            // RC4 KSA: j = (j + s[i] + key[i % keyLen]) mod 256
            // key 字节是有符号 Byte，需 and 0xFF 转成 0..255
            j = (j + s[i] + (key[i % key.size].toInt() and 0xFF)) and 0xFF
            val tmp = s[i]; s[i] = s[j]; s[j] = tmp
        }
        val out = ByteArray(data.size)
        // i and k start at 0 and s is local, so nothing carries over between calls, and empty data
        // returns an empty array.
        var i = 0; var k = 0
        for (n in data.indices) {
            // RC4 PRGA
            i = (i + 1) and 0xFF
            k = (k + s[i]) and 0xFF
            val tmp = s[i]; s[i] = s[k]; s[k] = tmp
            // For example, on the first byte i becomes 1 and k becomes s[1]; after the swap the
            // keystream byte is s[(s[1] + s[k]) and 0xFF].
            val t = (s[i] + s[k]) and 0xFF
            out[n] = (data[n].toInt() xor s[t]).toByte()
        }
        return out
    }

    /** 加密：plainText 按字符集编码 → keystream XOR → 按 format 编码返回。 */
    fun encrypt(
        plainText: String,
        keyText: String,
        charset: TextCharset = TextCharset.UTF_8,
        format: TextFormat = TextFormat.HEX
    ): Result {
        // Whitespace-only text counts as Empty, so it is never encrypted.
        if (plainText.isBlank() || keyText.isEmpty()) return Result.Empty
        val cs = charsetOrNull(charset) ?: return Result.Failed("不支持的字符集：${charset.label}")
        // Key bytes depend on the charset, so the same key string under UTF-8 and UTF-16 gives a
        // different keystream.
        val keyBytes = keyText.toByteArray(cs)
        val plainBytes = plainText.toByteArray(cs)
        val encrypted = crypt(keyBytes, plainBytes)
        return Result.Success(formatBytes(encrypted, cs, format))
    }

    /** 解密：cipherText 按 format 解析为密文字节 → keystream XOR → 按字符集回文。 */
    fun decrypt(
        cipherText: String,
        keyText: String,
        charset: TextCharset = TextCharset.UTF_8,
        format: TextFormat = TextFormat.HEX
    ): Result {
        if (cipherText.isBlank() || keyText.isEmpty()) return Result.Empty
        val cs = charsetOrNull(charset) ?: return Result.Failed("不支持的字符集：${charset.label}")
        val cipherBytes = try {
            parseBytes(cipherText.trim(), cs, format)
        } catch (e: IllegalArgumentException) {
            val msg = e.message ?: "解密失败"
            return Result.Failed(msg)
        }
        val keyBytes = keyText.toByteArray(cs)
        val plainBytes = crypt(keyBytes, cipherBytes)
        // A wrong key or charset does not fail here; undecodable bytes become replacement
        // characters in the returned text.
        return Result.Success(String(plainBytes, cs))
    }

    /**
     * Any lookup error, such as a charset this runtime does not support, becomes null so that
     * callers can return Failed instead of throwing.
     */
    private fun charsetOrNull(charset: TextCharset): Charset? = try {
        Charset.forName(charset.charsetName)
    } catch (_: Exception) {
        null
    }

    /**
     * 按 format 把字节数组转成显示字符串。
     * - PLAIN：用 charset 解码（不可解码字符会被替换成 U+FFFD）
     * - HEX：逐字节两位小写
     * - BASE64：标准编码
     */
    private fun formatBytes(bytes: ByteArray, charset: Charset, format: TextFormat): String = when (format) {
        TextFormat.PLAIN -> String(bytes, charset)
        // Formatting a Byte with %x uses its unsigned value, so -1 prints as ff and every byte
        // gives exactly two digits.
        TextFormat.HEX -> bytes.joinToString("") { "%02x".format(it) }
        TextFormat.BASE64 -> Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * 按 format 解析字符串为字节数组。
     * - PLAIN：按 charset 编码（不可编码字符被替换，jvm 默认行为）
     * - HEX：去掉空白后按每 2 字符一个 byte 解析；长度为奇数或有非十六进制字符抛 IllegalArgumentException
     * - BASE64：按标准 Base64 解码；非法输入抛 IllegalArgumentException
     */
    private fun parseBytes(text: String, charset: Charset, format: TextFormat): ByteArray = when (format) {
        TextFormat.PLAIN -> text.toByteArray(charset)
        TextFormat.HEX -> parseHex(text)
        TextFormat.BASE64 -> try {
            Base64.getDecoder().decode(text)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("解密失败：不是有效的 Base64")
        }
    }

    internal fun parseHex(text: String): ByteArray {
        // Whitespace anywhere is dropped, so "0a 1b" parses the same as "0a1b".
        val cleaned = text.replace(Regex("\\s"), "")
        require(cleaned.length % 2 == 0) { "解密失败：十六进制长度应为偶数" }
        require(cleaned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) {
            "解密失败：十六进制里有非法字符"
        }
        val n = cleaned.length / 2
        val out = ByteArray(n)
        for (i in 0 until n) {
            // For example, "ff" gives 255, and toByte keeps the low eight bits, storing -1.
            out[i] = cleaned.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
