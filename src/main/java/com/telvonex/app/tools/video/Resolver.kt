/*
 * Routes pasted share text to the first site parser whose matcher accepts the URL extracted from
 * it, and rewraps parser failures as ParseException messages prefixed with the parser's name.
 */
package com.telvonex.app.tools.video

import com.telvonex.app.core.ParseException
import com.telvonex.app.core.ParseResult
import com.telvonex.app.core.Txt
import com.telvonex.app.tools.video.parsers.KuaishouParser
import com.telvonex.app.tools.video.parsers.MoriDouyinParser
import com.telvonex.app.tools.video.parsers.SiteParser
import java.util.concurrent.CancellationException

object Resolver {
    /**
     * The list order decides which parser wins when more than one matches a URL.
     */
    private val parsers: List<SiteParser> = listOf(MoriDouyinParser, KuaishouParser)

    fun looksLikeVideoLink(input: String): Boolean {
        val url = Txt.extractUrl(input) ?: return false
        return parsers.any { it.matches(url) }
    }

    suspend fun resolve(input: String): ParseResult {
        val url = Txt.extractUrl(input)
            ?: throw ParseException("没有找到链接：请粘贴抖音或快手分享文案/视频链接")
        val parser = parsers.firstOrNull { it.matches(url) }
            ?: throw ParseException("目前仅支持抖音和快手链接")
        return try {
            parser.parse(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ParseException("${parser.name}：${e.message ?: e.javaClass.simpleName}")
        }
    }
}
