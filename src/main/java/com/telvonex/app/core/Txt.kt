/*
 * Text helpers for the video tool: finding the link in share text, file-safe names, readable sizes,
 * random hex ids, and the small JSON/JS repairs the page parsers need.
 */
package com.telvonex.app.core

import com.telvonex.app.tools.shorturl.UrlUtils
import kotlin.random.Random

object Txt {
    /** The first http(s) link in a share text; the short-link tool's extractor does this. */
    fun extractUrl(text: String): String? = UrlUtils.extractUrl(text)

    /** Characters no file system takes become "_"; blank titles get the app's folder name. */
    fun fileSafe(name: String, max: Int): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+"), "_").replace(Regex("\\s+"), " ").trim()
            .take(max).trim().ifEmpty { Storage.FOLDER }

    fun fmtSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format("%.1f KB", bytes / 1024.0)
        bytes < 1024L * 1024 * 1024 -> String.format("%.1f MB", bytes / 1048576.0)
        else -> String.format("%.2f GB", bytes / 1073741824.0)
    }

    fun randHex(n: Int): String = buildString { repeat(n) { append("0123456789abcdef"[Random.nextInt(16)]) } }

    /** A page's JS object literal made readable for org.json: bare `undefined` values become null. */
    fun jsonLoose(js: String): String {
        val out = StringBuilder(js.length)
        var quote: Char? = null
        var i = 0
        while (i < js.length) {
            val ch = js[i]
            if (quote != null) {
                out.append(ch)
                if (ch == '\\' && i + 1 < js.length) out.append(js[++i]) else if (ch == quote) quote = null
            } else if (ch == '"' || ch == '\'') {
                quote = ch; out.append(ch)
            } else if (js.startsWith("undefined", i) && (i == 0 || !js[i - 1].isLetterOrDigit())) {
                out.append("null"); i += "undefined".length; continue
            } else out.append(ch)
            i++
        }
        return out.toString()
    }

    /** A link as it stands inside a page's JSON text (`\/`, `\u002F`, `&amp;`) made plain. */
    fun unescapeUrl(s: String): String = jsonUnescape(s).replace("&amp;", "&")

    /** Reads the escapes of a JSON string body; an unknown escape keeps its character. */
    fun jsonUnescape(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            val ch = s[i]
            if (ch != '\\' || i + 1 >= s.length) { out.append(ch); i++; continue }
            val e = s[i + 1]
            i += 2
            when (e) {
                'n' -> out.append('\n'); 't' -> out.append('\t'); 'r' -> out.append('\r')
                'b' -> out.append('\b'); 'f' -> out.append('\u000C')
                'u' -> {
                    val code = s.substring(i, minOf(i + 4, s.length)).toIntOrNull(16)
                    if (code != null && i + 4 <= s.length) { out.append(code.toChar()); i += 4 } else out.append('u')
                }
                else -> out.append(e)
            }
        }
        return out.toString()
    }
}
