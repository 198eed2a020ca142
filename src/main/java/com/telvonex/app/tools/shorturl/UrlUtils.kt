/*
 * Helpers for short-link input: pulling the first http(s) link out of shared text, normalizing a
 * typed long link, and checking the alias and URL shape. extractUrl matches with a regex and then
 * trims trailing punctuation. normalize adds a default https scheme and uses java.net.URL only to
 * validate. It returns the string itself. Nothing is stored, so calls can come in any order.
 */
package com.telvonex.app.tools.shorturl

import java.net.URL

object UrlUtils {

    private val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")

    /**
     * The match stops at whitespace, angle brackets, quotes and full-width CJK punctuation, so a
     * link written directly against Chinese text ends before that punctuation.
     */
    private val URL_IN_TEXT = Regex(
        "https?://[^\\s<>\"'，。；：！？、）】》」』]+",
        RegexOption.IGNORE_CASE
    )

    private val ALIAS = Regex("^[A-Za-z0-9_]{5,30}$")

    /** 从一段文本（如分享文案）里抠出第一个 http(s) 链接，自动去掉贴在末尾的标点 */
    fun extractUrl(text: String): String? {
        val raw = URL_IN_TEXT.find(text)?.value ?: return null
        return trimTrailing(raw)
    }

    private fun trimTrailing(url: String): String {
        var u = url
        while (u.isNotEmpty()) {
            when (u.last()) {
                '.', ',', ';', ':', '!', '?' -> u = u.dropLast(1)
                ')' -> if (u.count { it == '(' } >= u.count { it == ')' }) return u
                        else u = u.dropLast(1)
                ']' -> if (u.count { it == '[' } >= u.count { it == ']' }) return u
                        else u = u.dropLast(1)
                else -> return u
            }
        }
        return u
    }

    /**
     * 规范化并校验一个长链接。
     * - 去首尾空白
     * - 缺少 scheme 时补 https://
     * - 不允许内部空白
     * - 必须能解析出 host，且是 http/https
     * 返回规范化后的 URL；非法则返回 null。
     */
    fun normalize(raw: String): String? {
        val trimmed = raw.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.any { it.isWhitespace() }) return null

        val withScheme = if (SCHEME.containsMatchIn(trimmed)) trimmed else "https://$trimmed"

        val url = try {
            URL(withScheme)
        } catch (e: Throwable) {
            return null
        }
        val protocol = url.protocol
        if (protocol != "http" && protocol != "https") return null
        val host = url.host
        if (host.isNullOrEmpty()) return null
        // host 至少要带点（example.com）或是 localhost / [IPv6]，防止 "abc" 这类
        if (!host.contains('.') && !host.equals("localhost", ignoreCase = true) &&
            !host.startsWith("[")
        ) return null

        return withScheme
    }

    fun isValidAlias(alias: String): Boolean = ALIAS.matches(alias)

    fun isHttpUrl(text: String): Boolean {
        return (text.startsWith("http://", true) || text.startsWith("https://", true)) &&
            text.none { it.isWhitespace() }
    }
}
