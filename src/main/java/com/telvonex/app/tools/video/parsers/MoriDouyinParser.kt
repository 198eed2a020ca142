/*
 * Turns a Douyin share link or pasted text into downloadable video, audio or image options without
 * running the site's scripts. parse retries parseOnce, which expands short links, takes a numeric
 * work id from the URL, then tries the iteminfo JSON API, the mobile page and the desktop page in
 * turn, falling back to iteminfo at each stage. extractItem cuts an embedded state object out of
 * page HTML and findItem locates the work item in it under several known shapes. buildResult maps
 * that item to a ParseResult. requestPage and fetchItemInfo turn any failure into null, so a fetch
 * failure only moves the search on to the next source.
 */
package com.telvonex.app.tools.video.parsers

import com.telvonex.app.core.Http
import com.telvonex.app.core.Kind
import com.telvonex.app.core.Option
import com.telvonex.app.core.ParseException
import com.telvonex.app.core.ParseResult
import com.telvonex.app.core.Txt
import java.net.URL
import java.net.URLDecoder
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Douyin parser that does not execute Douyin's JavaScript bundle. It first resolves the
 * share URL, asks iesdouyin's iteminfo API, then falls back to the router data
 * embedded in the page.
 */
object MoriDouyinParser : SiteParser {
    override val name = ""

    private const val MOBILE_UA = "Mozilla/5.0 (iPhone; CPU iPhone OS 16_5 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.5 Mobile/15E148 Safari/604.1"
    private const val DESKTOP_UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    override fun matches(url: String) = hostIs(url, "douyin.com", "iesdouyin.com", "amemv.com")

    /**
     * Makes at most two attempts on the same cleaned input and returns the first success; if both
     * fail, only the last error's message is kept.
     */
    override suspend fun parse(url: String): ParseResult {
        val share = Txt.extractUrl(url) ?: url.trim()
        var lastError: Exception? = null
        repeat(2) { attempt ->
            try {
                return parseOnce(share)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                // The 400 ms pause happens only between the two attempts; after the second failure
                // the loop ends at once.
                if (attempt == 0) delay(400)
            }
        }
        throw ParseException(lastError?.message.orEmpty())
    }

    /**
     * Sources are tried in a fixed order, and the first usable item wins: iteminfo by id, then the
     * mobile page, then the desktop page. The id may be discovered late and is shared across these
     * stages through the var.
     */
    private suspend fun parseOnce(sourceUrl: String): ParseResult {
        var requestUrl = cleanUrl(sourceUrl)
        var triedItemInfo = false

        if (requestUrl.contains("v.douyin.com", ignoreCase = true)) {
            // Short links redirect, and the response URL replaces requestUrl only when it lands on
            // a trusted Douyin host; otherwise the short link stays.
            requestPage(requestUrl, mobileHeaders())?.let { requestUrl = cleanUrl(resolvedTargetUrl(requestUrl, it.url)) }
        }

        // The resolved URL is preferred, and the raw input is the fallback when the redirect gave
        // no id.
        var id = workId(requestUrl) ?: workId(sourceUrl)
        if (id != null && isSlides(requestUrl)) requestUrl = shareVideoUrl(id)

        // triedItemInfo records that the API was asked and returned nothing; only the final error
        // message depends on it.
        id?.let { workId ->
            fetchItemInfo(workId)?.let { return buildResult(it, workId, sourceUrl) }
            triedItemInfo = true
        }

        requestPage(requestUrl, mobileHeaders())?.let { response ->
            val finalUrl = cleanUrl(trustedFinalUrl(response.url) ?: requestUrl)
            // An id found here stays set for the desktop pass below.
            if (id == null) id = workId(finalUrl)
            // Copied into a val because a captured var cannot be smart-cast to non-null inside the
            // lambdas that follow.
            val workId = id

            if (workId != null) {
                // A slides URL, before or after redirects, triggers one extra fetch of the
                // share/video page for the same id before iteminfo is retried.
                if (isSlides(requestUrl) || isSlides(finalUrl)) {
                    requestUrl = shareVideoUrl(workId)
                    requestPage(requestUrl, mobileHeaders())?.body?.let { html ->
                        extractItem(html)?.let { return buildResult(it, workId, sourceUrl) }
                    }
                }
                fetchItemInfo(workId)?.let { return buildResult(it, workId, sourceUrl) }
                triedItemInfo = true
            }

            // The mobile page's own state is the last resort of this pass; with no id the result's
            // workId becomes an empty string.
            extractItem(response.body)?.let { return buildResult(it, id ?: this.workId(finalUrl).orEmpty(), sourceUrl) }
        }

        // Desktop pass with the same sources in a different order: the page's state first, then
        // the share/video page for slides, then iteminfo.
        requestPage(requestUrl, desktopDocumentHeaders())?.let { response ->
            val finalUrl = trustedFinalUrl(response.url) ?: requestUrl
            if (id == null) id = workId(finalUrl)
            extractItem(response.body)?.let { return buildResult(it, id ?: workId(finalUrl).orEmpty(), sourceUrl) }

            id?.let { workId ->
                val fallbackUrl = if (isSlides(requestUrl) || isSlides(finalUrl)) shareVideoUrl(workId) else null
                fallbackUrl?.let { shareUrl ->
                    requestPage(shareUrl, desktopDocumentHeaders())?.body?.let { html ->
                        extractItem(html)?.let { item -> return buildResult(item, workId, sourceUrl) }
                    }
                }
                fetchItemInfo(workId)?.let { return buildResult(it, workId, sourceUrl) }
                triedItemInfo = true
            }
        }

        // The message separates three cases: id known and iteminfo empty, id known but no page
        // data, and no id at all.
        val detail = when {
            id != null && triedItemInfo -> "抖音 iteminfo 接口未返回作品数据，页面 SSR 中也没有可用作品"
            id != null -> "Mori 未能从抖音页面找到作品数据"
            else -> "无法从抖音链接或页面识别作品 ID"
        }
        throw ParseException("$detail。作品可能已删除/私密，或抖音风控/接口结构已变化。")
    }

    internal fun cleanUrl(input: String): String {
        val raw = Txt.extractUrl(input) ?: input.trim()
        return runCatching {
            val url = URL(raw)
            val query = url.query?.split(*charArrayOf()).orEmpty()
            val isMetaShare = query.any {
                it.substringBefore('=').lowercase(Locale.ROOT).let { key -> key == "" || key == "story_fbid" }
            }
            val removableKeys = setOf("igsh", "utm_source", "utm_medium", "utm_campaign", "", "utm_content", "", "", "", "feature")
            // The query is only kept for share links carrying one of the marker keys
            val nextQuery = if (isMetaShare) {
                query.filterNot { it.substringBefore('=').lowercase(Locale.ROOT) in removableKeys }
            } else {
                emptyList()
            }
            val querySuffix = nextQuery.takeIf { it.isNotEmpty() }?.joinToString(prefix = "?", separator = "&").orEmpty()
            val port = if (url.port > 0) ":${url.port}" else ""
            val path = url.path.orEmpty().let { if (querySuffix.isEmpty()) it.removeSuffix("/") else it }
            "${url.protocol.lowercase(Locale.ROOT)}://${url.host.lowercase(Locale.ROOT)}$port$path$querySuffix"
        }.getOrElse { raw.substringBefore('?').trimEnd(*charArrayOf()) }
    }

    /**
     * Patterns are tried in order, and the first one whose capture group 1 matches supplies the
     * id, a run of 15 to 22 digits. Example: ".../video/7234567890123456789" yields
     * "7234567890123456789", and so does "?modal_id=7234567890123456789".
     */
    internal fun workId(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val patterns = listOf(
            Regex("""(?:video|note|share/(?:video|slides))\b[/?](\d{15,22})""", RegexOption.IGNORE_CASE),
            Regex("""(?:modal_id|group_id|aweme_id)=(\d{15,22})""", RegexOption.IGNORE_CASE),
            Regex(""),
        )
        return patterns.firstNotNullOfOrNull { it.find(value)?.groupValues?.getOrNull(1) }
    }

    private fun isSlides(url: String) = url.contains("/share/slides/", ignoreCase = true)

    private fun shareVideoUrl(id: String) = "https://www.iesdouyin.com/share/video/$id/"

    private fun mobileHeaders() = mapOf(
        "User-Agent" to MOBILE_UA,
        "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8",
        "Accept-Language" to "",
    )

    private fun desktopDocumentHeaders() = mapOf(
        "User-Agent" to DESKTOP_UA,
        "Accept" to "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8",
        "Accept-Language" to "",
    )

    /**
     * The defaults are Referer set to the target's origin plus Sec-Fetch hints. Any key the caller
     * also passes is dropped from the defaults, so caller values win, compared case-sensitively.
     */
    private fun moriHeaders(url: String, headers: Map<String, String>): Map<String, String> {
        // If the URL cannot be parsed, the Referer header is simply left out.
        val target = runCatching { URL(url) }.getOrNull()
        val defaults = buildMap<String, String> {
            if (target != null) put("Referer", "${target.protocol}://${target.host}/")
            put("Accept-Language", "")
            put("Sec-Fetch-Dest", "empty")
            put("Sec-Fetch-Mode", "cors")
        }
        return defaults.filterKeys { key -> key !in headers.keys } + headers
    }

    /**
     * Returns the URL unchanged only when its host is douyin.com, iesdouyin.com or one of their
     * subdomains, or a subdomain of amemv.com. Any other host or an unparseable URL gives null.
     */
    private fun trustedFinalUrl(url: String): String? {
        val host = runCatching { URL(url).host.lowercase(Locale.ROOT) }.getOrNull() ?: return null
        val trusted = host == "douyin.com"
            || host.endsWith(".douyin.com")
            || host == "iesdouyin.com"
            || host.endsWith(".iesdouyin.com")
            || host.endsWith(".amemv.com")
        return url.takeIf { trusted }
    }

    internal fun resolvedTargetUrl(currentUrl: String, responseUrl: String): String =
        trustedFinalUrl(responseUrl) ?: currentUrl

    /**
     * A response that ends off the trusted hosts is treated like a network failure, so callers
     * never parse foreign pages.
     */
    private suspend fun requestPage(url: String, headers: Map<String, String>): Http.Resp? = try {
        Http.get(url, moriHeaders(url, headers)).takeIf { trustedFinalUrl(it.url) != null }
    } catch (_: Exception) {
        null
    }

    /**
     * Non-2xx status, a blank body, invalid JSON and exceptions all give null, so parseOnce falls
     * through to page scraping.
     */
    private suspend fun fetchItemInfo(id: String): JSONObject? = try {
        val target = "https://www.iesdouyin.com/web/api/v2/aweme/iteminfo/?item_ids=$id"
        val headers = moriHeaders(
            target,
            mapOf("User-Agent" to MOBILE_UA, "Accept" to "application/json"),
        )
        val response = Http.get(target, headers)
        if (response.code !in 200 until 300 || response.body.isBlank()) {
            null
        } else {
            findItem(JSONObject(response.body))
        }
    } catch (_: Exception) {
        null
    }

    /**
     * Markers are checked in list order, and only the first occurrence of each is used. A marker
     * whose payload yields no item is skipped and the next one is tried.
     */
    internal fun extractItem(html: String): JSONObject? {
        val markers = listOf(
            "window._ROUTER_DATA =",
            "window._SSR_DATA =",
            "window._RENDER_DATA =",
            "window.__INIT_PROPS__ =",
            "window.SSR_HYDRATED_DATA =",
        )
        for (marker in markers) {
            val start = html.indexOf(marker)
            if (start < 0) continue
            val rawPayload = html.substring(start + marker.length).trimStart()
            // A payload written as a string literal is cut at its closing quote by quotedEnd. Any
            // failure while unwrapping keeps the raw text.
            val unquoted = if (rawPayload.startsWith("\"")) {
                val end = quotedEnd(rawPayload)
                if (end > 1) runCatching { JSONObject("${rawPayload.substring(0, end)}}").optString("") }.getOrDefault(rawPayload) else rawPayload
            } else {
                rawPayload
            }
            val payload = if (unquoted.startsWith("", ignoreCase = true)) {
                // If decoding fails, the text is kept unchanged.
                runCatching { URLDecoder.decode(unquoted, Charsets.UTF_8.name()) }.getOrDefault(unquoted)
            } else {
                unquoted
            }
            // Trailing script after the object is dropped by balancedObject before the JSON is
            // parsed.
            val json = balancedObject(payload) ?: continue
            val root = runCatching { JSONObject(Txt.jsonLoose(json)) }.getOrNull() ?: continue
            findItem(root)?.let { return it }
        }
        return null
    }

    /**
     * Returns the index just past the closing quote, starting after the opening quote at 0 and
     * skipping backslash-escaped characters, or -1 if the string never closes. Example: "\"ab\" x"
     * returns 4.
     */
    private fun quotedEnd(text: String): Int {
        var escaped = false
        for (i in 1 until text.length) {
            val ch = text[i]
            if (escaped) { escaped = false; continue }
            if (ch == '\\') { escaped = true; continue }
            if (ch == '"') return i + 1
        }
        return -1
    }

    /**
     * Counts brace depth from the first '{' and ignores braces inside single- or double-quoted
     * strings. It returns null if the depth never gets back to zero. Example: x={"a":"}"}; yields
     * {"a":"}"}.
     */
    private fun balancedObject(text: String): String? {
        val start = text.indexOf('{')
        if (start < 0) return null
        var depth = 0
        var quote: Char? = null
        var escaped = false
        for (i in start until text.length) {
            val ch = text[i]
            if (quote != null) {
                if (escaped) { escaped = false; continue }
                if (ch == '\\') { escaped = true; continue }
                if (ch == quote) quote = null
                continue
            }
            when (ch) {
                '"', '\'' -> quote = ch
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return text.substring(start, i + 1)
                }
            }
        }
        return null
    }

    /**
     * Shapes are checked in order: each loaderData entry's videoInfoRes.item_list, then
     * aweme.detail, then a top-level item_list, then aweme_detail. A root that is not a JSONObject
     * gives null.
     */
    internal fun findItem(root: Any?): JSONObject? {
        val value = root as? JSONObject ?: return null
        value.optJSONObject("loaderData")?.let { loaderData ->
            val keys = loaderData.keys()
            while (keys.hasNext()) {
                firstItem(loaderData.optJSONObject(keys.next())?.optJSONObject("videoInfoRes")?.optJSONArray("item_list"))?.let { return it }
            }
        }
        // Single objects are wrapped in a one-element array so that firstItem applies the same
        // non-empty rule to them.
        firstItem(value.optJSONObject("aweme")?.optJSONObject("detail")?.let { JSONArray(listOf(it)) })?.let { return it }
        firstItem(value.optJSONArray("item_list"))?.let { return it }
        firstItem(value.optJSONObject("aweme_detail")?.let { JSONArray(listOf(it)) })?.let { return it }
        return null
    }

    /**
     * Only index 0 is used, and an empty object counts as missing.
     */
    private fun firstItem(items: JSONArray?): JSONObject? =
        items?.optJSONObject(0)?.takeIf { it.length() > 0 }

    /**
     * Image options and video/audio options are mutually exclusive: any usable image URL makes the
     * work an image set, and only without one is a video address required.
     */
    internal fun buildResult(item: JSONObject, id: String, sourceUrl: String): ParseResult {
        val video = item.optJSONObject("video")
        val images = item.optJSONArray("images")
        val imageUrls = buildList {
            if (images != null) {
                for (i in 0 until images.length()) {
                    val image = images.optJSONObject(i) ?: continue
                    val url = firstUrl(image.optJSONArray("url_list"))
                        ?: firstUrl(image.optJSONArray("download_url_list"))
                        ?: continue
                    normalizeUrl(url)?.let(::add)
                }
            }
        }
        val options = ArrayList<Option>()

        if (imageUrls.isEmpty()) {
            val videoUrl = firstUrl(video?.optJSONObject("play_addr")?.optJSONArray("url_list"))
                ?: firstUrl(video?.optJSONObject("download_addr")?.optJSONArray("url_list"))
                ?: throw ParseException("Mori 返回的抖音作品没有视频地址")
            var downloadUrl = normalizeUrl(videoUrl)
                ?.replace("playwm", "play")
                ?: throw ParseException("抖音视频地址格式无效")
            queryValue(downloadUrl, "video_id")?.takeIf(String::isNotBlank)?.let {
                downloadUrl = "https://aweme.snssdk.com/aweme/v1/play/?video_id=$it"
            }
            options += Option("", Kind.VIDEO, downloadUrl, "", downloadHeaders())

            val playUrl = item.optJSONObject("music")?.optJSONObject("play_url")
            val musicUrl = firstUrl(playUrl?.optJSONArray("url_list"))
                ?: playUrl?.optString("uri")?.takeIf { it.startsWith("http") }
            // Music is optional and falls back to the uri field only when it is already an http(s)
            // URL.
            normalizeUrl(musicUrl)?.let { options += Option("", Kind.AUDIO, it, "", downloadHeaders()) }
        } else {
            // Images are numbered from 1 in array order, and entries without a usable URL are
            // skipped before numbering.
            imageUrls.forEachIndexed { index, url ->
                options += Option(
                    label = "${index + 1}",
                    kind = Kind.IMAGE,
                    url = url,
                    ext = imageExtension(url),
                    headers = downloadHeaders(),
                    index = index + 1,
                )
            }
        }

        if (options.isEmpty()) throw ParseException("Mori 没有找到可下载的抖音媒体")
        // The title comes from desc first, then share_desc, then text built from the id's last six
        // characters.
        val title = item.optString("desc").ifBlank {
            item.optJSONObject("share_info")?.optString("share_desc").orEmpty().ifBlank { "${id.takeLast(6)}" }
        }
        val author = item.optJSONObject("author")?.optString("nickname").orEmpty().ifBlank { "" }
        val coverUrl = firstUrl(video?.optJSONObject("cover")?.optJSONArray("url_list"))
        val cover = normalizeUrl(coverUrl ?: imageUrls.firstOrNull())
        // Values above 1000 are treated as milliseconds and truncated to seconds, so 15300 becomes
        // 15. Values up to 1000 are kept as they are, so 800 stays 800.
        val durationMs = video?.optLong("duration") ?: 0L
        val durationSec = if (durationMs > 1_000L) durationMs / 1_000L else durationMs
        return ParseResult("", title, author, cover, durationSec, sourceUrl, options, workId = id)
    }

    /**
     * Returns the first entry that is neither blank nor the literal text "null".
     */
    private fun firstUrl(array: JSONArray?): String? {
        if (array == null) return null
        for (i in 0 until array.length()) {
            val value = array.optString(i).takeIf { it.isNotBlank() && it != "null" }
            if (value != null) return value
        }
        return null
    }

    private fun normalizeUrl(url: String?): String? {
        val value = url?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val normalized = when {
            value.startsWith("//") -> "https:$value"
            value.startsWith("http://") -> value.replaceFirst("http://", "https://")
            else -> value
        }
        return normalized.takeIf { it.startsWith("https://") }
    }

    /**
     * Takes the extension right before the end of the URL or its query, mapping jpeg to jpg and
     * defaulting to jpg. Example: ".../a.JPEG?x=1" gives "jpg", ".../b.webp" gives "webp" and
     * ".../c.heic" gives "jpg".
     */
    private fun imageExtension(url: String): String =
        Regex("""\.(jpg|jpeg|png|webp|gif)(?:$|\?)""", RegexOption.IGNORE_CASE)
            .find(url)?.groupValues?.getOrNull(1)?.lowercase(Locale.ROOT)?.let { if (it == "jpeg") "jpg" else it }
            ?: "jpg"

    /**
     * A malformed URL or a URL without a query gives null.
     */
    private fun queryValue(url: String, name: String): String? = try {
        URL(url).query?.split(*charArrayOf())?.firstOrNull { it.substringBefore('=') == name }?.substringAfter('=')
    } catch (_: Throwable) { null }

    /**
     * Every option carries the mobile User-Agent and a douyin.com Referer for the later download
     * request.
     */
    private fun downloadHeaders() = mapOf("User-Agent" to MOBILE_UA, "Referer" to "https://www.douyin.com/")
}
