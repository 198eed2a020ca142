/*
 * Plain HTTP GET for the tools (web page source, video link parsers). Redirects are followed by hand, also
 * across hosts and from http to https, up to a limit, and the final URL is reported. 4xx/5xx answers are
 * returned with their body instead of thrown. Runs on Dispatchers.IO itself, since callers are on Main.
 */
package com.telvonex.app.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

object Http {
    data class Resp(val code: Int, val body: String, val url: String)

    private const val MAX_REDIRECTS = 8

    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): Resp =
        withContext(Dispatchers.IO) { fetch(URL(url), headers, 0) }

    private fun fetch(url: URL, headers: Map<String, String>, hops: Int): Resp {
        val c = url.openConnection() as HttpURLConnection
        try {
            c.instanceFollowRedirects = false
            c.connectTimeout = 15_000; c.readTimeout = 20_000
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            val code = c.responseCode
            val location = c.getHeaderField("Location")
            if (code in 300..399 && location != null && hops < MAX_REDIRECTS) return fetch(URL(url, location), headers, hops + 1)
            val charset = Regex("(?i)charset=([\\w.-]+)").find(c.contentType ?: "")?.groupValues?.get(1)
                ?.let { runCatching { charset(it) }.getOrNull() } ?: Charsets.UTF_8
            val body = (if (code >= 400) c.errorStream else c.inputStream)?.use { String(it.readBytes(), charset) } ?: ""
            return Resp(code, body, url.toString())
        } finally {
            c.disconnect()
        }
    }
}
