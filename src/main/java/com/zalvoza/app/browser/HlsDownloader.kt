/*
 * Downloads an HLS stream on the device. `load` fetches playlist text and descends through master
 * playlists, picking the highest-bandwidth variant each time, then parses the media playlist into
 * segments that carry their sequence number and AES-128 key. `writeTo` writes the init segment and
 * then every segment in list order; a thread pool prefetches a bounded number of segments ahead,
 * and key bytes are cached and shared between workers. Every request goes through
 * `openConnection`, which follows redirects by hand and applies the `headers` lambda to each URL.
 */
package com.zalvoza.app.browser

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * 手机端 HLS 下载：抓取 m3u8 → 自选变码率 → 多路并行拉取分片并按需 AES-128 解密
 * → 按列表顺序流式写入输出流。
 * 没有 ENDLIST 的列表标记为直播（live）。
 */
class HlsDownloader(private val headers: (String) -> Map<String, String>) {

    /**
     * Subclasses IOException, so callers that catch IOException also catch cancellation; `await`
     * throws it.
     */
    class Cancelled : IOException("已取消")

    /**
     * Each segment keeps its media sequence number so an IV can be derived when the key has none;
     * a null key means the segment is plaintext.
     */
    class Segment(val url: String, val seq: Long, val key: Key?)
    class Key(val url: String, val iv: ByteArray?)  // iv==null → 由序号推导
    class Variant(val url: String, val bandwidth: Long, val resolution: String?)

    class Playlist(
            val segments: List<Segment>,
            val initUrl: String?,        // fMP4 的 #EXT-X-MAP 初始化段
            val live: Boolean,
            val durationSec: Double = 0.0,
            val bandwidth: Long = 0,     // 所选变码率带宽（bits/s）
            val resolution: String? = null,  // 所选变码率分辨率（如 1920x1080）
    ) {
        /**
         * Both `ext` and `mime` depend only on whether an init map exists: with one the output is
         * fMP4, without one it is MPEG-TS.
         */
        val ext get() = if (initUrl != null) "mp4" else "ts"
        val mime get() = if (initUrl != null) "video/mp4" else "video/mp2t"
    }

    /** 解析入口：可能是主列表（有 STREAM-INF → 逐层选最高变码率）或媒体列表 */
    fun load(url: String): Playlist {
        var cur = url
        var chosen: Variant? = null
        // Allows four fetches, so at most three master levels before a media playlist; four
        // masters in a row reach the throw below.
        repeat(4) {
            val lines = fetchBytes(cur).toString(Charsets.UTF_8)
                    .removePrefix("\uFEFF")
                    .lines()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
            if (lines.firstOrNull()?.startsWith("#EXTM3U") != true) {
                throw IOException("不是有效的 m3u8")
            }
            if (lines.none { it.startsWith("#EXT-X-STREAM-INF") }) {
                // `chosen` passes the last master's bandwidth and resolution into the Playlist,
                // and stays null if the first URL is already a media playlist.
                return parseMedia(cur, lines, chosen)   // 媒体列表（可能沿用上一轮选中的码率）
            }
            chosen = pickVariant(cur, lines)
            cur = chosen!!.url
        }
        throw IOException("m3u8 嵌套层级过深")
    }

    /** 流式拉取全部分片写入 [out]：按列表顺序边下边吐；
     *  [parallel] 路并行预读，最多同时持有 parallel+2 个分片的内存。
     *  可取消：每 300ms 检查一次标志，取消时抛 [Cancelled]（线程池 shutdownNow 中断仍在工作的线程）。 */
    fun writeTo(p: Playlist, out: OutputStream,
                onProgress: (Int, Int) -> Unit, cancelled: () -> Boolean, parallel: Int = 4) {
        // The init segment is fetched once, with no retry or decryption, and written before any
        // media segment.
        p.initUrl?.let { out.write(fetchBytes(it)) }
        val total = p.segments.size
        if (total == 0) { out.flush(); return }
        val keyCache = ConcurrentHashMap<String, ByteArray>()
        // Clamps the worker count to the segment count, e.g. parallel=4 with 2 segments gives 2
        // threads, and parallel=0 gives 1.
        val workers = parallel.coerceIn(1, total)
        val pool = Executors.newFixedThreadPool(workers) {
            // Daemon threads do not keep the process alive if the pool is left running.
            Thread(it).apply { isDaemon = true }
        }
        try {
            val pending = ArrayDeque<Future<ByteArray>>()
            var submitted = 0
            for (done in 0 until total) {
                // Tops the queue up to workers+2 futures, e.g. 6 for 4 workers, which bounds how
                // many downloaded segments sit in memory.
                while (submitted < total && pending.size < workers + 2) {
                    val seg = p.segments[submitted]
                    pending.addLast(pool.submit<ByteArray> { fetchSegment(seg, keyCache) })
                    submitted++
                }
                // The oldest future is always taken first, so the output order matches the list
                // order whatever order the downloads finish in.
                out.write(await(pending.removeFirst(), cancelled))
                onProgress(done + 1, total)
            }
            out.flush()
        } finally {
            // Runs on success, error and cancellation alike, interrupting any prefetches still in
            // flight.
            pool.shutdownNow()
        }
    }

    /** 带取消检查的等待：每 300ms 醒来看一眼标志，取消时直接 Cancelled */
    private fun await(f: Future<ByteArray>, cancelled: () -> Boolean): ByteArray {
        while (true) {
            if (cancelled()) throw Cancelled()
            try {
                // The cancel flag is checked before each 300 ms wait, so a cancel is noticed
                // within about one wait period.
                return f.get(300, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                // 继续循环，下一轮看取消标志
            } catch (e: ExecutionException) {
                // Unwraps the worker's failure so the caller sees the IOException thrown by
                // `fetchSegment`, not the ExecutionException.
                throw (e.cause as? IOException) ?: IOException(e.cause?.message ?: "分片下载失败", e.cause)
            }
        }
    }

    /** 取第一批片段的字节（fMP4 的 init 段 + 第一个媒体段，TS 为第一个分片） */
    fun firstChunk(p: Playlist): ByteArray {
        val out = ByteArrayOutputStream()
        p.initUrl?.let { out.write(fetchBytes(it)) }
        // Uses a throwaway key cache, and throws if the playlist has no segments.
        out.write(fetchSegment(p.segments[0], HashMap()))
        return out.toByteArray()
    }

    /** 探测远端资源大小：首选 Range: bytes=0-0 取 Content-Range 总长度；
     *  不支持范围的服务器退化为 Content-Length 整长；都拿不到 → -1 */
    fun contentLength(url: String): Long {
        val conn = openConnection(url, mapOf("Range" to "bytes=0-0"))
        return try {
            // A 206 response carries e.g. "bytes 0-0/12345", giving 12345; otherwise
            // Content-Length is used, which is -1 when absent.
            if (conn.responseCode == 206) {
                conn.getHeaderField("Content-Range")?.substringAfterLast('/')?.trim()?.toLongOrNull() ?: -1
            } else {
                conn.contentLengthLong
            }
        } finally {
            conn.disconnect()
        }
    }

    // ── 解析 ──

    private fun pickVariant(base: String, lines: List<String>): Variant {
        // 取带宽最高的变码率；都没有带宽时取第一条
        var best: Variant? = null
        for (i in lines.indices) {
            if (!lines[i].startsWith("#EXT-X-STREAM-INF")) continue
            // Requiring ':' or ',' before the name keeps AVERAGE-BANDWIDTH from matching; a
            // missing value counts as 0.
            val bw = Regex("[:,]BANDWIDTH=(\\d+)").find(lines[i])?.groupValues?.get(1)?.toLongOrNull() ?: 0L
            // The variant URI is the next non-tag line; a STREAM-INF line with none after it is
            // skipped.
            val uri = lines.subList(i + 1, lines.size).firstOrNull { !it.startsWith("#") } ?: continue
            // The comparison is strict, so on equal bandwidth the earlier entry is kept.
            if (best == null || bw > best.bandwidth) {
                best = Variant(resolve(base, uri), bw, attr(lines[i], "RESOLUTION"))
            }
        }
        return best ?: throw IOException("主列表中没有可用的码流")
    }

    private fun parseMedia(base: String, lines: List<String>, variant: Variant?): Playlist {
        val segments = mutableListOf<Segment>()
        var initUrl: String? = null
        // Numbering starts at MEDIA-SEQUENCE (default 0) and goes up by one per segment URI.
        var seq = 0L
        var key: Key? = null
        var duration = 0.0
        for (line in lines) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") ->
                    seq = line.substringAfter(':').trim().toLongOrNull() ?: 0L
                // A key applies to every later segment until the next KEY tag, and METHOD=NONE
                // turns decryption off again.
                line.startsWith("#EXT-X-KEY:") -> {
                    val method = attr(line, "METHOD")
                    if (method == "NONE") { key = null; continue }
                    if (method != "AES-128") throw IOException("不支持的加密方式：$method")
                    val url = attr(line, "URI") ?: throw IOException("加密列表缺少密钥地址")
                    key = Key(resolve(base, url), attr(line, "IV")?.let { hex16(it) })
                }
                line.startsWith("#EXTINF:") ->
                    duration += line.substringAfter(':').substringBefore(',').trim().toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-MAP:") -> {
                    // If several MAP tags appear, the last one wins.
                    initUrl = attr(line, "URI")?.let { resolve(base, it) }
                }
                line.startsWith("#EXT-X-BYTERANGE") ->
                    throw IOException("暂不支持 BYTERANGE 分片")
                // Relative URIs resolve against the URL that was requested, not any redirect
                // target reached in `openConnection`.
                !line.startsWith("#") -> {
                    segments.add(Segment(resolve(base, line), seq, key))
                    seq++
                }
            }
        }
        if (segments.isEmpty()) throw IOException("m3u8 里没有分片")
        // Live means no line is exactly #EXT-X-ENDLIST.
        return Playlist(segments, initUrl, live = !lines.contains("#EXT-X-ENDLIST"),
                durationSec = duration, bandwidth = variant?.bandwidth ?: 0L, resolution = variant?.resolution)
    }

    /** 取 KEY=VALUE / KEY="VALUE" 属性；位于标签名或逗号后，避免误命中 URI 里的关键字 */
    private fun attr(line: String, name: String): String? {
        // A quoted value may contain commas, e.g. CODECS="a,b", while an unquoted one stops at the
        // next comma.
        val m = Regex("[:,]$name=(\"[^\"]*\"|[^,]*)").find(line) ?: return null
        return m.groupValues[1].trim('"')
    }

    private fun hex16(s: String): ByteArray {
        // "0x1A" becomes 30 zeros followed by "1A", which yields 15 zero bytes and then 0x1A.
        val clean = s.removePrefix("0x").removePrefix("0X").padStart(32, '0')
        return ByteArray(16) { clean.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * java.net.URL resolution: an absolute ref is returned unchanged, and a relative one replaces
     * the base's last path segment.
     */
    private fun resolve(base: String, ref: String): String = URL(URL(base), ref).toString()

    // ── 取分片 + 解密 ──

    private fun fetchSegment(seg: Segment, keys: MutableMap<String, ByteArray>): ByteArray {
        var lastErr: Exception? = null
        // Any exception restarts the whole attempt, including download, key fetch and decryption;
        // after three failures the last error is wrapped.
        repeat(3) {  // 单片瞬断重试
            try {
                var data = fetchBytes(seg.url)
                val key = seg.key
                if (key != null) {
                    // Each key URL is fetched once per cache; in `writeTo` the cache is shared by
                    // all workers.
                    val keyBytes = keys.getOrPut(key.url) { fetchBytes(key.url) }
                    // 未显式给 IV 时按规范用媒体序号（大端，左补零）
                    val iv = key.iv ?: ByteArray(16).also { b ->
                        for (i in 0..7) b[15 - i] = (seg.seq shr (8 * i)).toByte()
                    }
                    // For seq 258 the derived IV is 14 zero bytes then 0x01 0x02; doFinal also
                    // removes the PKCS#5 padding.
                    val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                    cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
                    data = cipher.doFinal(data)
                }
                return data
            } catch (e: Exception) {
                lastErr = e
            }
        }
        throw IOException("分片下载失败：${lastErr?.message}", lastErr)
    }

    private fun fetchBytes(url: String): ByteArray {
        val c = openConnection(url)
        return try {
            // Reads the whole body into memory, then always disconnects.
            c.inputStream.use { it.readBytes() }
        } finally {
            c.disconnect()
        }
    }

    /** 手动逐跳跟随重定向（最多 6 跳），不让 HttpURLConnection 自动跟。
     *  遇非 2xx/3xx 状态码直接抛错。 */
    fun openConnection(url: String, extra: Map<String, String> = emptyMap()): HttpURLConnection {
        var cur = url
        // Up to six requests are made; reading responseCode below is what actually sends each one.
        repeat(6) {
            val c = URL(cur).openConnection() as HttpURLConnection
            try {
                c.connectTimeout = 15_000
                c.readTimeout = 30_000
                c.instanceFollowRedirects = false
                // Headers are computed for each hop's URL and `extra`, such as the Range header,
                // is sent again on every hop.
                headers(cur).forEach { (k, v) -> c.setRequestProperty(k, v) }
                extra.forEach { (k, v) -> c.setRequestProperty(k, v) }
                // On a 2xx the connection is returned still open, and the caller must disconnect
                // it.
                when (val code = c.responseCode) {
                    in 200..299 -> return c
                    in 300..399 -> {
                        val loc = c.getHeaderField("Location") ?: throw IOException("HTTP $code（缺少 Location）")
                        c.disconnect()
                        // Location is resolved against the current hop, so relative redirects
                        // work.
                        cur = resolve(cur, loc)
                    }
                    else -> {
                        c.disconnect()
                        throw IOException("HTTP $code")
                    }
                }
            } catch (e: Throwable) {
                // Disconnects on any failure, including the HTTP errors thrown just above, then
                // rethrows.
                c.disconnect()
                throw e
            }
        }
        throw IOException("重定向次数过多")
    }
}
