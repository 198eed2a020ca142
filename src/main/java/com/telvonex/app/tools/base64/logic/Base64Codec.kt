/*
 * Converts text to and from standard Base64 using the JDK encoder and basic decoder, and reports
 * the outcome as a Result instead of throwing. Encoding turns the text into bytes with the named
 * charset and wraps the output at 76 characters. Decoding strips all whitespace first, so wrapped
 * output can be decoded again.
 */
package com.telvonex.app.tools.base64.logic

import java.nio.charset.Charset
import java.util.Base64

/**
 * Base64 编解码门面。默认 UTF-8，字符串进、字符串出。
 *
 * 设计要点：
 *  - 编码输出按 76 字符一行换行
 *  - 不处理乱码猜测、BOM 剥离
 */
object Base64Codec {

    /** 编解码结果 */
    sealed interface Result {
        /** 编/解码成功 */
        data class Success(val text: String) : Result

        /** 失败：字符集不支持或 Base64 字符串不合法 */
        data class Failed(val message: String) : Result

        /** 输入为空，无操作 */
        data object Empty : Result
    }

    /** 默认严格解码器 —— 拒绝非标字符 */
    private val strictDecoder: Base64.Decoder = Base64.getDecoder()
    private val encoder: Base64.Encoder = Base64.getEncoder()

    /** 文字转 Base64（按 76 字符换行） */
    fun encode(input: String, charsetName: String = "UTF-8"): Result {
        // Whitespace-only input also returns Empty, and it does so before the charset is looked
        // up, so a bad charset name goes unreported in that case.
        if (input.isBlank()) return Result.Empty
        val bytes = try {
            // Charset.forName throws for unknown or illegal names, and the catch turns that into
            // Failed.
            input.toByteArray(Charset.forName(charsetName))
        } catch (e: Exception) {
            return Result.Failed("不支持的字符集：$charsetName")
        }
        val base64 = encoder.encodeToString(bytes)
        return Result.Success(wrap76(base64))
    }

    /** Base64 转文字 */
    fun decode(input: String, charsetName: String = "UTF-8"): Result {
        if (input.isBlank()) return Result.Empty
        val cs = try {
            Charset.forName(charsetName)
        } catch (e: Exception) {
            return Result.Failed("不支持的字符集：$charsetName")
        }
        return try {
            // 去掉所有空白（包括换行），支持换行后的输入
            val clean = input.replace(Regex("\\s"), "")
            // The basic decoder rejects any character outside the Base64 alphabet and also rejects
            // bad padding, throwing IllegalArgumentException.
            val bytes = strictDecoder.decode(clean)
            // Bytes that do not fit the charset become replacement characters instead of a Failed
            // result.
            Result.Success(String(bytes, cs))
        } catch (e: IllegalArgumentException) {
            Result.Failed("解密失败：不是有效的 Base64")
        }
    }

    /** 按 76 字符行宽换行 */
    internal fun wrap76(encoded: String): String {
        if (encoded.length <= 76) return encoded
        // 预分配：原长度加换行符数量（length/76）
        val sb = StringBuilder(encoded.length + encoded.length / 76)
        var i = 0
        while (i < encoded.length) {
            // A newline goes only between chunks, so the output never ends with a newline.
            if (i > 0) sb.append('\n')
            sb.append(encoded, i, minOf(i + 76, encoded.length))
            i += 76
        }
        return sb.toString()
    }
}
