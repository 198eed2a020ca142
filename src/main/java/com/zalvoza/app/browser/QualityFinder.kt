/*
 * Looks for a higher-quality version of a media URL on a background pool and reports it through a
 * callback. HLS playlists are handled in two ways: by searching for a sibling master playlist, or
 * by raising a resolution token in the path. Either way the candidate is accepted only if its
 * duration matches the original. Progressive files go only through the token ladder and are
 * accepted when a candidate answers with a larger non-text body. All network access goes through
 * the shared HlsDownloader, which is built with the supplied headers function.
 */
package com.zalvoza.app.browser

import java.net.URL
import java.util.concurrent.ExecutorService

class QualityFinder(private val headers: (String) -> Map<String, String>) {

    /**
     * Shared by every scan for connections, length probes and playlist parsing, so every request
     * carries the same per-URL headers.
     */
    private val downloader = HlsDownloader(headers)

    // Background workers for quality scanning.
    private val pool: ExecutorService = idlePool(2)

    /** Scans for a better-quality variant of [url] and reports a replacement URL via
     *  [done]. `done` is invoked at most once, and only when a variant other than
     *  [url] is found — otherwise nothing is reported. */
    fun findAsync(url: String, ext: String, done: (String) -> Unit) {
        // Any exception thrown by a scan is swallowed here and ends as no report.
        pool.execute {
            val best = try { find(url, ext) } catch (t: Throwable) { null }
            if (best != null && best != url) done(best)
        }
    }

    /**
     * The extension decides the strategy. Any unlisted extension ends with null.
     */
    private fun find(url: String, ext: String): String? = when (ext) {
        "M3U8" -> findHls(url)
        "MP4", "WEBM", "FLV", "M4V", "F4V", "MOV", "MKV" -> findFile(url)
        else -> null
    }

    // ---------- HLS ----------

    private fun findHls(url: String): String? {
        // The raw text is kept so the token fallback can skip a candidate that serves identical
        // content.
        val originalPlaylist = fetchPlaylist(url) ?: return null
        // Already a master playlist — nothing to look for.
        if (originalPlaylist.contains("#EXT-X-STREAM-INF")) return null
        // Parsed separately to get the live flag and total duration, which every candidate is
        // compared against.
        val original = try { downloader.load(url) } catch (e: Exception) { return null }
        // Only a finished VOD playlist with a known duration is compared.
        if (original.live || original.durationSec <= 0) return null

        // A sibling master playlist in the same directory or above it.
        for (master in masterCandidates(url)) {
            val raw = fetchPlaylist(master) ?: continue
            if (!raw.contains("#EXT-X-STREAM-INF")) continue
            val variants = try { downloader.load(master) } catch (e: Exception) { continue }
            // The first master whose parsed duration matches is returned, so the order of
            // candidates sets the priority.
            if (sameDuration(original.durationSec, variants.durationSec)) return master
        }

        // Fallback: the player is itself a variant under a resolution token — step up
        // the ladder (e.g. 1080p/chunklist.m3u8 -> 1440p/chunklist.m3u8).
        for (cand in tokenCandidates(url)) {
            val raw = fetchPlaylist(cand) ?: continue
            // A byte-identical playlist is the same stream under another path, so it is skipped.
            if (raw == originalPlaylist) continue
            val pl = try { downloader.load(cand) } catch (e: Exception) { continue }
            if (pl.live) continue   // not a completed VOD -> reject
            if (sameDuration(original.durationSec, pl.durationSec)) return cand
        }
        return null
    }

    /** Durations match within 3 seconds or 3 percent, whichever is larger. */
    private fun sameDuration(a: Double, b: Double): Boolean =
        Math.abs(a - b) <= maxOf(3.0, a * 0.03)

    /** Likely master-playlist URLs derived from [url]'s path, at the directory level
     *  itself and up to two levels up, excluding [url] itself. De-duplicated. */
    private fun masterCandidates(url: String): List<String> {
        val u = URL(url)
        val query = if (u.query != null) "?" + u.query else ""
        val origin = u.protocol + "://" + u.authority
        val names = listOf("master.m3u8", "index.m3u8", "playlist.m3u8", "main.m3u8")
        val out = LinkedHashSet<String>()
        var dir = u.path.substringBeforeLast('/', "")
        repeat(3) { level ->
            if (level > 0 && dir.isEmpty()) return@repeat
            for (name in names) out.add("$origin$dir/$name$query")
            dir = dir.substringBeforeLast('/', "")
        }
        // The original URL is removed so it is never tested against itself.
        out.remove(url)
        return out.toList()
    }

    /** Fetches a playlist's text, or null unless it is an M3U. Reads at most 512 KiB. */
    private fun fetchPlaylist(u: String): String? {
        val conn = try { downloader.openConnection(u) } catch (e: Exception) { return null }
        return try {
            val out = java.io.ByteArrayOutputStream()
            val buf = ByteArray(8192)
            conn.inputStream.use { ins ->
                while (out.size() < 512 * 1024) {
                    val n = ins.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                }
            }
            // A UTF-8 byte order mark is stripped so the #EXTM3U check still matches.
            val text = String(out.toByteArray(), Charsets.UTF_8).removePrefix("\uFEFF")
            if (text.trimStart().startsWith("#EXTM3U")) text else null
        } catch (e: Exception) {
            null
        } finally {
            try { conn.disconnect() } catch (e: Exception) {}
        }
    }

    // ---------- Progressive files ----------

    private fun findFile(url: String): String? {
        // When the length is unknown (-1 or 0), any candidate over 100,000 bytes is accepted.
        val sniffedLen = try { downloader.contentLength(url) } catch (e: Exception) { -1L }
        // Accept the first candidate that answers with video bytes larger than the original.
        for (cand in tokenCandidates(url)) {
            val bytes = videoLength(cand)
            if (bytes > 100_000L && (sniffedLen <= 0 || bytes > sniffedLen)) return cand
        }
        return null
    }

    /** Returns file length if [u] answers with non-text content, else -1. */
    private fun videoLength(u: String): Long {
        // The one-byte range asks for the total size without downloading the body.
        val conn = try { downloader.openConnection(u, mapOf("Range" to "bytes=0-0")) } catch (e: Exception) { return -1L }
        return try {
            val ct = (conn.contentType ?: "").lowercase()
            if (ct.startsWith("text/") || ct.contains("html") || ct.contains("json")) return -1L
            if (conn.responseCode == 206) {
                // For example, "bytes 0-0/52428800" yields 52428800. A missing or malformed header
                // yields -1.
                conn.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1L
            } else conn.contentLengthLong
        } catch (e: Exception) { -1L } finally { try { conn.disconnect() } catch (e: Exception) {} }
    }

    // ---------- Quality token ladder ----------

    private fun tokenCandidates(url: String): List<String> {
        // A URL without "://" makes indexOf return -1, so schemeEnd becomes 2 and fails the check
        // below.
        val schemeEnd = url.indexOf("://") + 3
        val pathStart = url.indexOf('/', schemeEnd)
        if (schemeEnd < 3 || pathStart < 0) return emptyList()
        val pre = url.substring(0, pathStart)
        val post = url.substring(pathStart)
        // Only the path is searched, so numbers in the host are never treated as tokens.
        val first = TOKEN.find(post) ?: return emptyList()
        val current = first.groupValues[1].toInt()
        // For /v/720p/seg_720.ts, the rungs are 2160, 1440 and 1080. Every "720" token is
        // replaced, and each keeps its own p suffix or lack of one.
        return LADDER.filter { it > current }.map { rung ->
            pre + TOKEN.replace(post) { m -> if (m.groupValues[1] == first.groupValues[1]) "$rung${m.groupValues[2]}" else m.value }
        }
    }

    companion object {
        /**
         * Kept in descending order, so candidates are tried highest resolution first.
         */
        private val LADDER = listOf(2160, 1440, 1080, 720, 540, 480, 360, 240)
        /**
         * The lookarounds reject tokens that touch letters or digits, so 10800 and abc720 never
         * match.
         */
        private val TOKEN = Regex("(?<![0-9A-Za-z])(2160|1440|1080|720|540|480|360|240)([pP]?)(?![0-9A-Za-z])")
    }
}
