/*
 * Turns a long URL into a short one with a single HTTP GET, sent either to the v.gd JSON API or to
 * a user-supplied https template with {url} and {alias} placeholders. shorten checks the alias,
 * checks for cancellation, reports the service through onTrying, and then runs call on the IO
 * dispatcher, which picks the request builder for that service. Both paths use httpGet, which
 * limits how much of the body is read. Every failure surfaces as a ShortenException whose Kind
 * separates input, alias, rate-limit, server and network problems. Custom responses go through
 * extractShort, which accepts a bare URL or searches JSON for one.
 */
package com.telvonex.app.tools.shorturl

import java.io.IOException
import java.io.Reader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 短链生成引擎。
 *
 * 公开服务（v.gd）走 GET+JSON；
 * 自定义接口则把 {url}/{alias} 占位符替换后 GET，再从返回内容智能识别短链。
 */
object ShortenerEngine {

    private const val UA = "ZalvoZa/1.0 (Android; URL shortener)"
    /**
     * Checked in this order on every JSON object, so an earlier key wins; "url" comes last, and
     * any value equal to the long URL is skipped anyway.
     */
    private val SHORT_KEYS =
        listOf("shorturl", "short_url", "shortUrl", "short", "tiny_url", "tinyurl", "link", "result", "url")

    /** 该服务（含自定义）是否支持自定义后缀。 */
    fun supportsAlias(service: ServiceId, customTemplate: String): Boolean =
        if (service == ServiceId.Custom) customTemplate.contains("{alias}") else service.supportsAlias

    /**
     * 对单个服务发起缩短请求。失败抛 [ShortenException]。
     * [onTrying] 在即将请求该服务时回调。
     */
    suspend fun shorten(
        longUrl: String,
        alias: String,
        service: ServiceId,
        customTemplate: String,
        onTrying: (ServiceId) -> Unit,
    ): ShortenResult {
        val aliasTrim = alias.trim()
        // Rejected before any network call: a non-empty alias on a service that cannot take one,
        // such as a custom template without {alias}, fails as InvalidInput.
        if (aliasTrim.isNotEmpty() && !supportsAlias(service, customTemplate)) {
            throw ShortenException(
                "当前所选服务不支持自定义后缀，请换用 v.gd，或清空后缀",
                ShortenException.Kind.InvalidInput
            )
        }
        // Throws if the coroutine was already cancelled, so onTrying is not called and no request
        // starts for a cancelled job.
        currentCoroutineContext().ensureActive()
        onTrying(service)
        // httpGet blocks on the socket, so the request runs on the IO dispatcher rather than on
        // the caller's thread.
        val short = withContext(Dispatchers.IO) { call(service, longUrl, aliasTrim, customTemplate) }
        return ShortenResult(short, service)
    }

    private fun call(svc: ServiceId, longUrl: String, alias: String, template: String): String = when (svc) {
        ServiceId.VGd -> callIsGdFamily("https://v.gd/create.php", longUrl, alias)
        ServiceId.Custom -> callCustom(template, longUrl, alias)
    }

    /** is.gd 系接口的统一调用。 */
    private fun callIsGdFamily(endpoint: String, longUrl: String, alias: String): String {
        val sb = StringBuilder(endpoint)
        sb.append("?format=json&url=").append(enc(longUrl))
        if (alias.isNotEmpty()) sb.append("&shorturl=").append(enc(alias))
        val (code, body) = httpGet(sb.toString())
        return parseIsGdResponse(code, body)
    }

    /** 解析 is.gd 系 JSON 返回。 */
    internal fun parseIsGdResponse(code: Int, body: String): String {
        // A body that is not JSON yields null here and falls through to the generic HTTP error
        // below.
        val json = runCatching { JSONObject(body.trim()) }.getOrNull()
        if (json != null) {
            val shortUrl = json.optString("shorturl").trim()
            // A usable shorturl is returned even when error fields are also present.
            if (UrlUtils.isHttpUrl(shortUrl)) return shortUrl
            if (json.has("errorcode")) {
                val msg = json.optString("errormessage").ifBlank { "未知错误" }
                // The numeric errorcode selects the Kind; for example, 2 means the requested alias
                // was refused, so the caller can point at the alias field, and unknown codes map
                // to Server.
                throw when (json.optInt("errorcode")) {
                    1 -> ShortenException("链接被服务拒绝：$msg", ShortenException.Kind.InvalidInput)
                    2 -> ShortenException("自定义后缀不可用（可能已被占用）：$msg", ShortenException.Kind.Alias)
                    3 -> ShortenException("请求过于频繁，请等约 1 分钟再试", ShortenException.Kind.RateLimit)
                    else -> ShortenException(msg, ShortenException.Kind.Server)
                }
            }
        }
        // Reached for non-JSON bodies and for JSON that has neither a valid shorturl nor an
        // errorcode.
        throw ShortenException("服务返回异常（HTTP $code）", ShortenException.Kind.Server)
    }

    private fun callCustom(template: String, longUrl: String, alias: String): String {
        val tpl = template.trim()
        if (!tpl.contains("{url}")) {
            throw ShortenException("自定义接口地址需要包含 {url} 占位符", ShortenException.Kind.InvalidInput)
        }
        if (!tpl.startsWith("https://", ignoreCase = true)) {
            throw ShortenException("自定义接口地址必须以 https:// 开头", ShortenException.Kind.InvalidInput)
        }
        // Both values are form-encoded before substitution, and every occurrence of each
        // placeholder is replaced; an empty alias turns {alias} into an empty string.
        val target = tpl.replace("{url}", enc(longUrl)).replace("{alias}", enc(alias))
        val (code, raw) = httpGet(target)
        val text = raw.trim()
        // A recognised short link is returned whatever the HTTP status; the 429 check only chooses
        // the error when nothing was found.
        extractShort(text, longUrl)?.let { return it }
        if (code == 429) throw ShortenException("请求过于频繁，请稍后再试", ShortenException.Kind.RateLimit)
        throw ShortenException("无法从返回内容中识别出短链接（HTTP $code）", ShortenException.Kind.Server)
    }

    /** 智能识别短链：纯文本 URL → 键 JSON → 递归找。回显长链接不算短链。 */
    internal fun extractShort(text: String, longUrl: String): String? {
        if (text.isEmpty()) return null
        // A body that is itself an http URL counts, unless it just repeats the long URL.
        if (UrlUtils.isHttpUrl(text) && text != longUrl) return text
        // Parsed as an object first, then as an array; if neither parses, node is null and
        // findShort returns null.
        val node: Any? = runCatching { JSONObject(text) }.getOrNull()
            ?: runCatching { JSONArray(text) }.getOrNull()
        return findShort(node, longUrl, 0)
    }

    private fun findShort(node: Any?, longUrl: String, depth: Int): String? {
        // The top node is depth 0, so nodes down to depth 3 are examined and anything deeper is
        // ignored.
        if (depth > 3) return null
        when (node) {
            is JSONObject -> {
                // Known keys on this object are checked before descending, so a shallow match
                // beats a deeper one.
                for (k in SHORT_KEYS) {
                    val v = node.opt(k) as? String ?: continue
                    val s = v.trim()
                    if (UrlUtils.isHttpUrl(s) && s != longUrl) return s
                }
                // Then each nested object or array is searched in key order, and the first hit is
                // returned.
                val keys = node.keys()
                while (keys.hasNext()) {
                    val v = node.opt(keys.next())
                    if (v is JSONObject || v is JSONArray) findShort(v, longUrl, depth + 1)?.let { return it }
                }
            }
            is JSONArray -> for (i in 0 until node.length()) {
                val v = node.opt(i)
                if (v is JSONObject || v is JSONArray) findShort(v, longUrl, depth + 1)?.let { return it }
            }
        }
        return null
    }

    /**
     * Form encoding turns spaces into plus signs rather than %20.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * 极简 GET。返回 (http 状态码, 正文)。网络 IO 异常 → [ShortenException.Kind.Network]。
     * HTTP 错误状态时也返回状态码与错误正文。
     */
    private fun httpGet(url: String): Pair<Int, String> {
        val conn = try {
            URL(url).openConnection() as HttpURLConnection
        } catch (e: Exception) {
            // A URL that cannot be parsed or opened as an HTTP connection is reported as
            // InvalidInput before any traffic.
            throw ShortenException("接口地址格式有误", ShortenException.Kind.InvalidInput)
        }
        return try {
            conn.requestMethod = "GET"
            conn.connectTimeout = 7000
            conn.readTimeout = 9000
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("User-Agent", UA)
            conn.setRequestProperty("Accept", "application/json, text/plain, */*")
            val code = conn.responseCode
            // For status 400 and above the body is on errorStream, and reading inputStream would
            // throw, so error bodies still reach the parsers.
            val stream = if (code >= 400) conn.errorStream else conn.inputStream
            // A null stream gives an empty body instead of failing.
            val body = stream?.bufferedReader()?.use { readLimited(it, 65536) }.orEmpty()
            code to body
        } catch (e: IOException) {
            // Uses the exception's class name when its message is missing or blank.
            val reason = e.message?.takeIf { it.isNotBlank() } ?: e.javaClass.simpleName
            throw ShortenException("网络连接失败：$reason", ShortenException.Kind.Network)
        } finally {
            // Runs on success and on failure alike, after the body has been read.
            conn.disconnect()
        }
    }

    /** 读取正文，累计达到 [max] 字符或流结束后停止。 */
    private fun readLimited(reader: Reader, max: Int): String {
        val sb = StringBuilder()
        val buf = CharArray(4096)
        // Whole chunks are appended, so the result can exceed max by up to 4095 characters before
        // the loop stops.
        while (sb.length < max) {
            val n = reader.read(buf)
            if (n < 0) break
            sb.append(buf, 0, n)
        }
        return sb.toString()
    }
}
