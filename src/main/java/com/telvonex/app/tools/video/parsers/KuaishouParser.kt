/*
 * Turns a share page from the site into a ParseResult. It fetches the HTML with mobile-browser
 * headers and reads the embedded INIT_STATE JSON. From the first entry holding a photo it takes
 * the title, author, cover, video URL and duration, plus image URLs when an atlas exists. If that
 * yields nothing, regexes over the raw HTML look for a video URL and caption, and ParseException
 * is thrown if both still fail. The options list the video first, then numbered images, each with
 * download headers.
 */
package com.telvonex.app.tools.video.parsers

import com.telvonex.app.core.Http
import com.telvonex.app.core.Kind
import com.telvonex.app.core.Option
import com.telvonex.app.core.ParseException
import com.telvonex.app.core.ParseResult
import com.telvonex.app.core.Txt
import com.telvonex.app.core.jarr
import com.telvonex.app.core.jlong
import com.telvonex.app.core.jobj
import com.telvonex.app.core.jstr
import com.telvonex.app.core.strings
import org.json.JSONObject

object KuaishouParser : SiteParser {
    override val name = "快手"
    override fun matches(url: String) = hostIs(url, "kuaishou.com", "chenzhongtech.com", "gifshow.com")

    /**
     * The lazy group ends at the first } followed by </script>, and DOT_MATCHES_ALL lets it span
     * lines.
     */
    private val INIT_RE = Regex("window\\.INIT_STATE\\s*=\\s*(\\{.*?\\})\\s*</script>", RegexOption.DOT_MATCHES_ALL)

    override suspend fun parse(url: String): ParseResult {
        val headers = mapOf(
            "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1",
            "Cookie" to "did=web_${Txt.randHex(32)}; didv=${System.currentTimeMillis()}",
            "Referer" to "https://www.kuaishou.com/",
        )
        val html = Http.get(url, headers).body

        var title = ""; var author = ""; var cover: String? = null; var video: String? = null
        var duration = 0L
        val gallery = mutableListOf<String>()

        INIT_RE.find(html)?.let { m ->
            val state = try { JSONObject(Txt.jsonLoose(m.groupValues[1])) } catch (_: Exception) { null }
            if (state != null) {
                // Keys come in JSONObject order. Nodes lacking an object or a photo are skipped,
                // and the break below stops at the first match.
                val keys = state.keys(); while (keys.hasNext()) {
                    val node = state.optJSONObject(keys.next()) ?: continue
                    val photo = node.optJSONObject("photo") ?: continue
                    title = photo.jstr("caption"); author = photo.jstr("userName")
                    cover = photo.jstr("coverUrls.0.url").ifBlank { null }
                    video = photo.jstr("mainMvUrls.0.url").ifBlank { null }
                    // Integer division truncates, e.g. 15300 becomes 15.
                    duration = photo.jlong("duration") / 1000
                    val atlas = node.optJSONObject("atlas") ?: photo.jobj("atlas") ?: photo.jobj("ext_params.atlas")
                    atlas?.let { a ->
                        val list = a.jarr("list")?.strings().orEmpty()
                        val cdnHost = a.jstr("cdn.0").ifBlank { a.jstr("cdnList.0.cdn") }
                        if (cdnHost.isNotBlank()) list.forEach { gallery.add("https://$cdnHost$it") }
                    }
                    break
                }
            }
        }
        // Runs only when the state gave neither a video nor images. The first photoUrl, srcNoMark
        // or mp4Url in the page wins, and the caption fills the title only if it is still empty.
        if (video == null && gallery.isEmpty()) {
            video = Regex(""""(?:photoUrl|srcNoMark|mp4Url)"\s*:\s*"(.*?)"""").find(html)?.groupValues?.get(1)?.let { Txt.unescapeUrl(it) }
            if (title.isEmpty()) title = Regex(""""caption"\s*:\s*"(.*?)"""").find(html)?.groupValues?.get(1)?.let { Txt.jsonUnescape(it) } ?: ""
        }
        if (video == null && gallery.isEmpty()) throw ParseException("快手页面没有返回视频数据（可能触发了风控验证，换个网络或稍后再试）")

        // Downloads send the same User-Agent and Referer but no cookie.
        val hdr = mapOf("User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1", "Referer" to "https://www.kuaishou.com/")
        val options = buildList {
            video?.let { add(Option("无水印原画", Kind.VIDEO, it, "mp4", hdr)) }
            // Images are numbered from 1, and that number is also passed as the last Option
            // argument.
            gallery.forEachIndexed { i, u -> add(Option("图片 ${i + 1}", Kind.IMAGE, u, "jpg", hdr, i + 1)) }
        }
        return ParseResult(name, title.ifBlank { "快手作品" }, author, cover, duration, url, options)
    }
}
