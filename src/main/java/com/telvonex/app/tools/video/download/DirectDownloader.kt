/*
 * Streams one URL to a file with the option's request headers, reporting bytes done and the total
 * (-1 when the server sends no length) at most every 100 ms and once at the end. Cancelling the
 * coroutine stops the copy. The extension comes from the Content-Type, else from the file's first
 * bytes, else from the kind.
 */
package com.telvonex.app.tools.video.download

import com.telvonex.app.core.Kind
import com.telvonex.app.core.Storage
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

object DirectDownloader {
    class Result(val file: File, val ext: String)

    suspend fun download(url: String, headers: Map<String, String>, dest: File, kind: Kind,
                         onProgress: (Long, Long) -> Unit): Result = withContext(Dispatchers.IO) {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.connectTimeout = 15_000; c.readTimeout = 30_000
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (c.responseCode !in 200..299) throw IOException("下载失败：HTTP ${c.responseCode}")
            val total = c.contentLengthLong
            var done = 0L
            var last = 0L
            c.inputStream.use { input ->
                dest.outputStream().use { out ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        done += n
                        val now = System.currentTimeMillis()
                        if (now - last >= 100) { last = now; onProgress(done, total) }
                    }
                }
            }
            onProgress(done, total)
            Result(dest, Storage.extOf(c.contentType) ?: sniff(dest, kind))
        } finally {
            c.disconnect()
        }
    }

    /** Reads the file's signature: MP4/M4A (ftyp), JPEG, PNG, GIF, WebP, MP3. */
    private fun sniff(file: File, kind: Kind): String {
        val h = ByteArray(12)
        val n = file.inputStream().use { it.read(h) }
        fun at(i: Int, s: String) = n >= i + s.length && String(h, i, s.length, Charsets.ISO_8859_1) == s
        return when {
            at(4, "ftyp") -> if (kind == Kind.AUDIO || at(8, "M4A")) "m4a" else "mp4"
            n >= 3 && h[0] == 0xFF.toByte() && h[1] == 0xD8.toByte() -> "jpg"
            at(1, "PNG") -> "png"
            at(0, "GIF8") -> "gif"
            at(0, "RIFF") && at(8, "WEBP") -> "webp"
            at(0, "ID3") -> "mp3"
            else -> when (kind) { Kind.VIDEO -> "mp4"; Kind.IMAGE -> "jpg"; Kind.AUDIO -> "m4a" }
        }
    }
}
