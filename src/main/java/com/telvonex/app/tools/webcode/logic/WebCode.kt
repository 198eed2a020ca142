/*
 * Input check and title lookup for the web-code tool. normalizeUrl uses the short-link tool's
 * UrlUtils.normalize (trim, https:// added when no scheme is given, http/https with a host only) and
 * says why an address is refused; extractTitle reads the page's first <title>.
 */
package com.telvonex.app.tools.webcode.logic

import com.telvonex.app.tools.shorturl.UrlUtils

object WebCode {
    sealed class UrlResult {
        data class Ok(val url: String) : UrlResult()
        data class Failed(val message: String) : UrlResult()
    }

    private val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))

    fun normalizeUrl(input: String): UrlResult {
        if (input.isBlank()) return UrlResult.Failed("请输入网址")
        return UrlUtils.normalize(input)?.let { UrlResult.Ok(it) }
            ?: UrlResult.Failed("网址格式不正确，请输入 http:// 或 https:// 开头的网址")
    }

    /** 标题去掉首尾空白并把连续空白并成一个空格；没有或为空时返回 null。 */
    fun extractTitle(html: String): String? =
        TITLE.find(html)?.groupValues?.get(1)?.replace(Regex("\\s+"), " ")?.trim()?.takeIf { it.isNotEmpty() }
}
