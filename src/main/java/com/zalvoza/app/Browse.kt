/*
 * Lets one phone browse another phone's files, installed apps and media, and save them locally. On
 * the serving side, serve runs a daemon thread that reads type-70 request frames from a Session,
 * answers type-20 heartbeats with type 21, and replies with JSON frames (type 71) or binary frames
 * (type 72) for thumbnails and file chunks. Every item carries a "prefix:key" id, and resolveItem,
 * openStream, mediaUri and thumb all branch on that prefix to reach MediaStore, the PackageManager
 * or the external-storage tree. On the requesting side, Client has one reader thread feeding a
 * queue, and its calls hold a lock so each request consumes its own replies before the next is
 * sent. Favourites are a string set in Link.prefs that is stamped onto items whenever a list is
 * built.
 */
package com.zalvoza.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.provider.MediaStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

// 两台手机之间的「文件浏览器」（管理器形态）：A 浏览 B 的文件/ App / 图片视频，能保存到自己手机。
object Browse {
    /**
     * The id prefix decides which source openStream, thumb and writeOp use for an item. fav is a
     * var because the list builders set it after fetching, from the current favourites set.
     */
    data class Item(
        val id: String,        // 前缀:标识，如 "app:包名" | "img:行号" | "shot:行号" | "path:相对路径"
        val name: String,
        val size: Long,
        val ts: Long,          // 毫秒，0=未知
        val mime: String,
        var fav: Boolean = false,
    )

    /** MediaStore 查询源：uri + 选择子 + 结果 id 前缀。 */
    private class MediaQuery(val uri: android.net.Uri, val sel: String?, val args: Array<String>?, val prefix: String)

    /** 主分类 id。 */
    val MAIN_CATS = listOf("img", "", "", "doc", "apk", "zip", "", "all")
    /**
     * These categories are appended after MAIN_CATS in the serving-side cats reply, so they get
     * counts too.
     */
    val QUICK_CATS = listOf("shot", "app")

    /**
     * The column order is load-bearing: directMediaItem reads the cursor by position 1–4 (name,
     * size, modified time, MIME), so reordering this array breaks it.
     */
    private val BASE_COLS = arrayOf("", MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.MIME_TYPE)
    // doc/zip 用 MediaStore.Files + MIME 选择子

    // ---------------- 取元数据 ----------------
    fun favs(): MutableSet<String> =
        HashSet(com.zalvoza.app.Link.prefs.getStringSet("browse_favs", emptySet()) ?: emptySet())
    /**
     * favs returns a HashSet copy because a set returned by getStringSet must not be modified in
     * place. setFav edits that copy and stores it back with apply().
     */
    fun setFav(id: String, on: Boolean) {
        val s = favs(); if (on) s.add(id) else s.remove(id)
        com.zalvoza.app.Link.prefs.edit().putStringSet("browse_favs", s).apply()
    }

    /**
     * Reads every row of the query, newest first. DATE_MODIFIED is stored in seconds and is
     * multiplied by 1000 into milliseconds, so 1,000 becomes 1,000,000. Null size or time becomes
     * 0. Any exception returns the rows collected so far, which may be none.
     */
    private fun queryMedia(ctx: Context, uri: android.net.Uri, sel: String?, args: Array<String>?, prefix: String): List<Item> {
        val out = ArrayList<Item>()
        try { ctx.contentResolver.query(uri, BASE_COLS, sel, args, MediaStore.MediaColumns.DATE_MODIFIED + " DESC")
            ?.use { c ->
                val iId = c.getColumnIndexOrThrow("")
                val iName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val iSize = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val iTs = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val iMime = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                while (c.moveToNext()) {
                    out.add(Item(
                        "$prefix:${c.getLong(iId)}",
                        c.getString(iName) ?: "",
                        if (c.isNull(iSize)) 0L else c.getLong(iSize),
                        (if (c.isNull(iTs)) 0L else c.getLong(iTs)) * 1000,
                        c.getString(iMime) ?: "")) }
            } } catch (_: Exception) {}
        return out
    }
    /**
     * Emits one placeholder per MIME with the same values as arguments. For example, three MIMEs
     * give "mime_type IN (?,?,?)" plus a 3-element argument array.
     */
    private fun mimeSel(mimes: List<String>): Pair<String, Array<String>> =
        "${MediaStore.Files.FileColumns.MIME_TYPE} IN (" + mimes.joinToString(",") { "?" } + ")" to mimes.toTypedArray()

    /** 取某一类在 MediaStore 上的全量查询源（无分页）；非媒体类返回 null（app / 全部 / 收藏 另走）。 */
    private fun mediaSpec(cat: String): MediaQuery? = when (cat) {
        "img" -> MediaQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, "img")
        "vid" -> MediaQuery(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, "")
        "aud" -> MediaQuery(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, "")
        "apk" -> MediaQuery(MediaStore.Files.getContentUri("external"),
            "${MediaStore.Files.FileColumns.MIME_TYPE}=?", arrayOf("application/vnd.android.package-archive"), "")
        "doc" -> mimeSel(DOC_MIMES).let { MediaQuery(MediaStore.Files.getContentUri("external"), it.first, it.second, "") }
        "zip" -> mimeSel(ZIP_MIMES).let { MediaQuery(MediaStore.Files.getContentUri("external"), it.first, it.second, "") }
        "shot" -> MediaQuery(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "${MediaStore.Images.Media.RELATIVE_PATH} LIKE ?", arrayOf("%Screenshots%"), "shot")
        else -> null
    }
    /**
     * Categories with no MediaQuery yield an empty list rather than null, so callers can iterate
     * without checks.
     */
    private fun mediaList(ctx: Context, cat: String): List<Item> =
        mediaSpec(cat)?.let { queryMedia(ctx, it.uri, it.sel, it.args, it.prefix) } ?: emptyList()

    /** 该类总条数（取游标行数）。 */
    private fun mediaCount(ctx: Context, mq: MediaQuery): Int {
        // A null cursor or a failing query leaves n at 0, which listPage treats as an empty
        // category.
        var n = 0
        try { ctx.contentResolver.query(mq.uri, arrayOf(""), mq.sel, mq.args, null)
            ?.use { n = it.count } } catch (_: Exception) {}
        return n
    }
    /** 按分页读一段（LIMIT/OFFSET 下推给底层 SQL）。 */
    private fun mediaPage(ctx: Context, mq: MediaQuery, off: Int, lim: Int): List<Item> {
        val out = ArrayList<Item>()
        // LIMIT/OFFSET are appended to the sort-order string. With off=60 and lim=60 this returns
        // rows 61–120 in newest-first order. Rows are mapped exactly as in queryMedia.
        try { ctx.contentResolver.query(mq.uri, BASE_COLS, mq.sel, mq.args,
            "${MediaStore.MediaColumns.DATE_MODIFIED} DESC LIMIT $lim OFFSET $off")?.use { c ->
                val iId = c.getColumnIndexOrThrow("")
                val iName = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                val iSize = c.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                val iTs = c.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                val iMime = c.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
                while (c.moveToNext()) {
                    out.add(Item(
                        "${mq.prefix}:${c.getLong(iId)}",
                        c.getString(iName) ?: "",
                        if (c.isNull(iSize)) 0L else c.getLong(iSize),
                        (if (c.isNull(iTs)) 0L else c.getLong(iTs)) * 1000,
                        c.getString(iMime) ?: "")) }
            } } catch (_: Exception) {}
        return out
    }

    /**
     * Holds the time of the last PackageManager scan paired with its result. It is volatile so
     * that reader threads see a complete pair.
     */
    @Volatile private var appCache: Pair<Long, List<Item>>? = null
    private fun appListCached(ctx: Context): List<Item> {
        val c = appCache
        // A list cached at time t is reused up to t+59,999 ms. From t+60,000 on, appList runs
        // again and resets the timestamp.
        if (c != null && System.currentTimeMillis() - c.first < 60_000) return c.second  // 已装 App 现查 PM，缓存省重复
        return appList(ctx).also { appCache = System.currentTimeMillis() to it }
    }

    // ---------------- 文件系统浏览 ----------------
    fun sdRoot(): java.io.File = android.os.Environment.getExternalStorageDirectory()
    /** 公共媒体源需要的运行时权限（Android 13+ 拆成三项）。 */
    fun mediaPerms(): Array<String> = if (android.os.Build.VERSION.SDK_INT >= 33)
        arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_AUDIO)
    else arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
    /**
     * Returns only the permissions not yet granted. The cats reply adds noperm when any of them is
     * missing.
     */
    fun mediaMissing(ctx: Context): List<String> = mediaPerms().filter { ctx.checkSelfPermission(it) != android.content.pm.PackageManager.PERMISSION_GRANTED }
    fun mediaGranted(ctx: Context): Boolean = mediaMissing(ctx).isEmpty()
    /**
     * On API 30+ this requires all-files access. Below that it only checks that the storage root
     * is readable. Any thrown error counts as not allowed.
     */
    fun fsAllowed(): Boolean = runCatching {
        if (android.os.Build.VERSION.SDK_INT >= 30) android.os.Environment.isExternalStorageManager() else sdRoot().canRead()
    }.getOrDefault(false)
    /** [f] 是否就是 [root] 或位于其下（按路径分隔符逐级判断）。 */
    private fun underRoot(f: java.io.File, root: java.io.File): Boolean {
        // Requiring a trailing separator stops a sibling such as ".../01" from counting as inside
        // a root of ".../0". Only an exact match or a true child passes.
        val base = if (root.path.endsWith(java.io.File.separator)) root.path else root.path + java.io.File.separator
        return f.path == root.path || f.path.startsWith(base)
    }
    /** 把 "path:相对路径" 解析到本机 File（防 ../ 逃逸）；越界或出错返回 null。 */
    fun fsFile(id: String): java.io.File? {
        // Everything after the first colon is the relative path, so "path:a/b:c" gives "a/b:c".
        // Any ".." substring is rejected, even inside a name like "a..b". The canonical form is
        // then checked against the canonical root, so symlinks pointing outside are refused.
        val p = id.substringAfter(':')
        if (p.isEmpty() || p.contains("..")) return null
        return try {
            val root = sdRoot().canonicalFile
            val f = java.io.File(root, p).canonicalFile
            if (underRoot(f, root)) f else null
        } catch (_: Exception) { null }
    }
    fun fsItem(f: java.io.File): Item {
        // The id is built from the canonical path with the canonical root prefix removed, so
        // fsFile can map it back. A symlinked file gets the id of its resolved location.
        val rel = f.canonicalFile.path.removePrefix(sdRoot().canonicalFile.path).trimStart(*charArrayOf())
        // The MIME type comes from the lowercased extension only. Files with no extension or an
        // unknown one become application/octet-stream. Directories report size 0.
        val mime = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(f.name.substringAfterLast('.', "").lowercase()) ?: "application/octet-stream"
        return Item("path:$rel", f.name, if (f.isFile) f.length() else 0L, f.lastModified(), mime)
    }
    /**
     * Shared by all sessions, because serve keeps it in the enclosing object.
     */
    @Volatile private var lastNoticeAt = 0L   // 限频：「对方正在浏览」通知每 10 分钟最多一次
    /** 列目录：文件夹在前按名排。返回 (条目json列表, 请求的相对路径)；越界/不存在返回 null。 */
    fun dirList(rel: String): Pair<List<JSONObject>, String>? {
        // Canonicalizing both sides makes the containment check compare resolved paths.
        val root = sdRoot().canonicalFile
        // An empty rel lists the root itself. A path that cannot be canonicalized returns null,
        // which serve reports as an error.
        val dir = try { if (rel.isEmpty()) root else java.io.File(root, rel).canonicalFile } catch (_: Exception) { return null }
        if (!underRoot(dir, root) || !dir.isDirectory) return null
        // If listFiles returns null (unreadable folder), the result is an empty listing, not null.
        // Sorting puts folders first, because false orders before true, then orders by
        // case-insensitive name.
        val list = dir.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: return emptyList<JSONObject>() to rel
        val out = ArrayList<JSONObject>()
        for (f in list) {
            // The cap counts only entries actually added; hidden entries skipped below do not use
            // up the 1000.
            if (out.size >= 1000) break            // 封顶 1000 条，防巨目录爆内存
            if (f.name.startsWith(".")) continue   // 隐藏项不展示
            // Folders keep their relative path so the client can request them with "dir".
            val child = f.canonicalFile.path.removePrefix(root.path).trimStart(*charArrayOf())
            val obj = JSONObject().put("name", f.name).put("dir", f.isDirectory)
            if (f.isDirectory) obj.put("path", child)
            else fsItem(f).let { obj.put("", it.id).put("size", it.size).put("", it.ts).put("mime", it.mime).put("", favs().contains(it.id)) }
            out.add(obj)
        }
        return out to rel
    }

    /** 打包一帧写出：帧头后接负载（负载从第 16 字节起），同一输出流上串行写。 */
    private fun writePkt(out: OutputStream, type: Int, pts: Long, payload: ByteArray) {
        // The payload is copied in at offset 16 of the buffer P.newPkt returns. Locking on the
        // stream matters because Client's reader thread writes heartbeat replies while request
        // writes, and unlocked writes could interleave bytes of two frames.
        val buf = P.newPkt(type, 0, pts, payload.size)
        System.arraycopy(payload, 0, buf, 16, payload.size)
        synchronized(out) { out.write(buf); out.flush() }
    }
    /**
     * Every JSON reply or request body travels as a UTF-8 type-71 frame.
     */
    private fun writeJson(out: OutputStream, obj: JSONObject) = writePkt(out, 71, 0L, obj.toString().toByteArray(Charsets.UTF_8))

    // ================ 手机 B 端 ================
    /** B 端服务循环（后台线程）：读 C 发来的请求，回应答 / 传文件块；连接断开时关闭会话。 */
    fun serve(se: Session) {
        thread(isDaemon = true, name = "browse-srv") {
            val app = com.zalvoza.app.Link.app
            try {
                // A new session within 600,000 ms of the last notice shows nothing, even if it
                // comes from a different peer.
                if (System.currentTimeMillis() - lastNoticeAt > 600_000) {     // 10 分钟最多提示一次
                    lastNoticeAt = System.currentTimeMillis()
                    com.zalvoza.app.Notice.incoming("", "" + se.peerName + "」正在浏览本机文件（可在设置里关闭）")
                }
                val din = se.rawIn; val out = se.rawOut
                while (true) {
                    val pkt = readPkt(din)
                    // Heartbeats are answered before any setting is checked, so the link stays
                    // alive even when browsing is turned off.
                    if (pkt.type == 20) { writePkt(out, 21, pkt.pts, ByteArray(0)); continue }    // 心跳：原样带回 pts
                    if (pkt.type != 70) continue   // 非浏览请求忽略
                    // A request whose body does not parse is dropped without any reply.
                    val req = try { pkt.json() } catch (_: Exception) { continue }
                    // The setting is read on every request, so turning it off takes effect in a
                    // session that is already open.
                    if (!com.zalvoza.app.Link.prefs.getBoolean("browse_allow", true)) {
                        writeJson(out, JSONObject().put("", "err").put("msg", "对方已关闭文件浏览")); continue
                    }
                    when (req.optString("")) {
                        "cats" -> {
                            // One count per category. count runs a query or a scan for each, so
                            // this reply costs one lookup per category.
                            val arr = JSONArray(); for (c in MAIN_CATS + QUICK_CATS) arr.put(JSONObject().put("", c).put("", count(app, c)))
                            writeJson(out, JSONObject().put("", "cats").put("cats", arr).apply { if (!mediaGranted(app)) put("noperm", true) })
                        }
                        "list" -> {
                            val cat = req.optString("")
                            // The offset is clamped to at least 0. The limit defaults to 60 and is
                            // clamped to 1..200, so 500 becomes 200 and 0 becomes 1.
                            val off = req.optInt("off", 0).coerceAtLeast(0)
                            val lim = req.optInt("", 60).coerceIn(1, 200)
                            val (page, total) = listPage(app, cat, off, lim)
                            val arr = JSONArray()
                            for (it in page) arr.put(JSONObject().put("", it.id).put("name", it.name).put("size", it.size).put("", it.ts).put("mime", it.mime).put("", it.fav))
                            writeJson(out, JSONObject().put("", "list").put("", cat).put("total", total).put("items", arr))
                        }
                        "thumb" -> {
                            val id = req.optString("")
                            // 未开所有文件访问时不读文件系统项
                            val bmp = if (id.startsWith("path:") && !fsAllowed()) null else thumb(app, id)
                            // The client tells the two outcomes apart by frame type: 72 carries
                            // JPEG bytes, and a 71 reply means no image.
                            if (bmp == null) writeJson(out, JSONObject().put("", "nothumb"))
                            else writePkt(out, 72, 0L, bmp)
                        }
                        "get" -> {
                            val id = req.optString("")
                            if (id.startsWith("path:") && !fsAllowed()) {
                                writeJson(out, JSONObject().put("", "err").put("msg", "对方未开启所有文件访问"))
                            } else {
                            // Both the metadata lookup and the opened stream must succeed before
                            // the "file" header is sent.
                            val item = resolveItem(app, id)
                            val input = openStream(app, id)
                            if (item == null || input == null) writeJson(out, JSONObject().put("", "err").put("msg", "文件读不到（可能已被删除）"))
                            else {
                                writeJson(out, JSONObject().put("", "file").put("name", item.name).put("size", item.size).put("mime", item.mime))
                                // Each read becomes its own type-72 frame of at most 256 KiB, and
                                // zero-byte reads are skipped. A read error leaves through the
                                // outer catch, which closes the session, so no "done" frame
                                // follows.
                                input.use { stream -> val buf = ByteArray(256 * 1024); while (true) { val n = stream.read(buf); if (n < 0) break; if (n > 0) writePkt(out, 72, 0L, if (n == buf.size) buf.copyOf() else buf.copyOf(n)) } }
                                writeJson(out, JSONObject().put("", "done"))
                            }
                        } }
                        "fav" -> { val id = req.optString(""); setFav(id, req.optBoolean("", false)); writeJson(out, JSONObject().put("", "")) }
                        "search" -> {
                            val q = req.optString("").trim().lowercase()
                            val matches = ArrayList<Item>()
                            // Scans the listed categories in order over their full lists, matching
                            // names case-insensitively. Once 200 matches are collected, return@run
                            // stops all scanning, so later categories may be left out.
                            if (q.isNotEmpty()) run { for (cat in listOf("img", "", "", "doc", "apk", "zip")) {
                                for (it in mediaList(app, cat)) if (it.name.lowercase().contains(q)) { matches.add(it); if (matches.size >= 200) return@run }
                            } }
                            // Search results skip listPage, so favourites are stamped here
                            // instead.
                            val favset = favs(); matches.forEach { it.fav = favset.contains(it.id) }
                            val arr = JSONArray(); for (it in matches) arr.put(JSONObject().put("", it.id).put("name", it.name).put("size", it.size).put("", it.ts).put("mime", it.mime).put("", it.fav))
                            writeJson(out, JSONObject().put("", "list").put("", "search").put("total", matches.size).put("items", arr))
                        }
                        "dir" -> {
                            // The reply tells the client that all-files access is missing, and
                            // continue skips the listing.
                            if (!fsAllowed()) { writeJson(out, JSONObject().put("", "grantfs")); continue }
                            val path = req.optString("path")
                            val d = dirList(path)
                            if (d == null) writeJson(out, JSONObject().put("", "err").put("msg", ""))
                            else writeJson(out, JSONObject().put("", "dir").put("path", d.second).put("entries", JSONArray().also { a -> d.first.forEach { a.put(it) } }))
                        }
                        "del", "rename", "mkdir" -> {   // 管理改磁盘：需 B 的「允许管理文件」开关（默认允许）
                            // Writes are allowed unless the setting has been switched off. writeOp
                            // returns error objects instead of throwing, so every branch sends
                            // exactly one reply.
                            if (!com.zalvoza.app.Link.prefs.getBoolean("browse_write", true)) writeJson(out, errJ("对方关闭了文件管理（删除 / 改名 / 新建）"))
                            else writeJson(out, writeOp(app, req))
                        }
                        else -> writeJson(out, JSONObject().put("", "err").put("msg", ""))
                    }
                }
            } catch (_: Exception) {}
            finally { runCatching { se.close("") } }
        }
    }

    // ================ C 端客户端 ================
    class Client(private val se: Session) {
        /**
         * din is read only by the reader thread. out is shared with request and get, and writePkt
         * locks on it.
         */
        private val din = se.rawIn
        private val out = se.rawOut
        /**
         * Serializes whole exchanges: one request, or one full download, at a time.
         */
        private val lock = Any()
        /**
         * Receives every non-heartbeat frame in arrival order. Replies carry no request id, so
         * pairing depends on the lock and on draining the queue.
         */
        private val queue = LinkedBlockingQueue<Pkt>()
        /**
         * Set only by cats(). It stays false until a cats reply arrives.
         */
        @Volatile var noPerm = false      // 最近一次 cats 回应是否「B 没开媒体权限」
        init {
            Thread({      // 单读线程转发所有收包；浏览请求/文件流共用一条链路
                // After the first read exception the thread exits silently. From then on every
                // request simply times out and returns null.
                try { while (true) { val p = readPkt(din); if (p.type == 20) writePkt(out, 21, p.pts, ByteArray(0)) else queue.offer(p) } } catch (_: Exception) {}   // 对方心跳只应答不入队
            }, "browse-cli").apply { isDaemon = true }.start()
        }

        /** 发一条请求等应答（类目/列表/缩略图/收藏）；默认超时 20 秒。 */
        fun request(req: JSONObject, timeoutMs: Long = 20_000): Pkt? = synchronized(lock) {
            writePkt(out, 70, 0L, req.toString().toByteArray())
            // An interrupt is treated like a timeout, which also triggers the drain below.
            val p = try { queue.poll(timeoutMs, TimeUnit.MILLISECONDS) } catch (_: InterruptedException) { null }
            // 超时时排空队列，免得迟到的应答被后续请求误收
            if (p == null) { while (queue.poll() != null) {} }
            p
        }
        /**
         * Returns null when there is no reply or the reply is not JSON. noPerm is updated only on
         * a parsed reply.
         */
        fun cats(): JSONArray? { val p = request(JSONObject().put("", "cats")) ?: return null; val j = runCatching { p.json() }.getOrNull() ?: return null; noPerm = j.optBoolean("noperm", false); return j.optJSONArray("cats") }
        /** 分页取一类：返回应答 JSON（含 total、items）；失败 null。 */
        fun list(cat: String, off: Int, lim: Int): JSONObject? {
            // The reply's total is the count for the whole category, not for this page.
            val p = request(JSONObject().put("", "list").put("", cat).put("off", off).put("", lim)) ?: return null
            return runCatching { p.json() }.getOrNull()
        }
        /** 取一张缩略图 JPEG 字节；B 无图标/读不到返回 null（调用方显示占位）。 */
        fun thumb(id: String): ByteArray? {
            // A "nothumb" reply is a type-71 frame and also maps to null.
            val p = request(JSONObject().put("", "thumb").put("", id), 15_000) ?: return null
            return if (p.type == 72) p.payload else null
        }
        /**
         * The reply is awaited so that it cannot be picked up by the next request, but its content
         * is ignored.
         */
        fun fav(id: String, on: Boolean) { request(JSONObject().put("", "").put("", id).put("", on), 8_000) }
        /**
         * Search gets 30 seconds because the serving side scans whole categories.
         */
        fun search(q: String): JSONObject? { val p = request(JSONObject().put("", "search").put("", q), 30_000) ?: return null; return runCatching { p.json() }.getOrNull() }
        /** 列一个文件夹（path="" 为根）：返回应答 JSON；失败 null。 */
        fun dir(path: String): JSONObject? { val p = request(JSONObject().put("", "dir").put("path", path), 20_000) ?: return null; return runCatching { p.json() }.getOrNull() }
        // 管理操作（改 B 磁盘）：返回应答 JSON；调用方自行刷新列表
        fun del(id: String, path: String): JSONObject? { val p = request(JSONObject().put("", "del").put("", id).put("path", path), 15_000) ?: return null; return runCatching { p.json() }.getOrNull() }
        /**
         * An id starting with "path:" is renamed through the file system. Otherwise a non-empty
         * path is used, and only then the media id.
         */
        fun rename(id: String, path: String, name: String): JSONObject? { val p = request(JSONObject().put("", "rename").put("", id).put("path", path).put("name", name), 15_000) ?: return null; return runCatching { p.json() }.getOrNull() }
        /**
         * The new folder is created one level deep inside path.
         */
        fun mkdir(path: String, name: String): JSONObject? { val p = request(JSONObject().put("", "").put("path", path).put("name", name), 15_000) ?: return null; return runCatching { p.json() }.getOrNull() }

        /** 下载一个文件到本地 [dest]，回调 [onProgress](已收字节,总字节)；失败返回 false（dest 被删半品）。 */
        fun get(id: String, dest: java.io.File, onProgress: (Long, Long) -> Unit): Boolean = synchronized(lock) {
            writePkt(out, 70, 0L, JSONObject().put("", "get").put("", id).toString().toByteArray())
            // A timeout, a non-JSON first frame, or anything other than "file" (for example "err")
            // returns false before dest is opened, so dest is left untouched.
            val firstPkt = try { queue.poll(20, TimeUnit.SECONDS) } catch (_: InterruptedException) { null } ?: return false
            val first = runCatching { firstPkt.json() }.getOrNull() ?: return false
            if (first.optString("") != "file") return false
            // A missing size gives total 0, and onProgress then receives (got, 0).
            val total = first.optLong("size", 0L)
            var got = 0L
            var ok = false
            try {
                dest.outputStream().use { os ->
                    while (true) {
                        // A gap of more than 60 seconds between frames abandons the download as
                        // failed.
                        val p = queue.poll(60, TimeUnit.SECONDS) ?: break
                        // Chunks are appended in arrival order. A JSON "done" marks success, "err"
                        // aborts, and any other JSON frame is ignored.
                        if (p.type == 72) { os.write(p.payload); got += p.payload.size; onProgress(got, total) }
                        else if (p.type == 71) { val j = runCatching { p.json() }.getOrNull(); if (j?.optString("") == "done") { ok = true; break }; if (j?.optString("") == "err") break }
                    }
                }
            } catch (_: Exception) {}
            // Any failure removes the partly written file.
            if (!ok) runCatching { dest.delete() }
            ok
        }
        fun close() { runCatching { se.close("") } }
    }

    // ---------------- 内部 ----------------
    /** 「文档」类的 MIME。 */
    private val DOC_MIMES = listOf(
        "application/pdf", "text/plain", "text/csv", "application/rtf",
        "application/msword",
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
        "application/vnd.ms-excel",
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
        "application/vnd.ms-powerpoint",
        "application/vnd.openxmlformats-officedocument.presentationml.presentation")
    /**
     * Used through mimeSel for the "zip" category, as DOC_MIMES is for "doc".
     */
    private val ZIP_MIMES = listOf("application/zip", "application/x-rar-compressed",
        "application/x-7z-compressed", "application/x-tar", "application/gzip",
        "application/x-bzip2", "application/x-xz")

    // ---- 改磁盘（删除 / 改名 / 新建） ----
    private fun errJ(msg: String) = JSONObject().put("", "err").put("msg", msg)
    private fun okJ() = JSONObject().put("", "")
    /** 拒掉空名、含斜杠或为 . / .. 的文件名。 */
    private fun okName(n: String): String? { val t = n.trim(); return if (t.isEmpty() || '/' in t || '\\' in t || t == "." || t == "..") null else t }
    /** 执行删除/改名/新建，返回应答 JSON（出错信息为中文，直接展示给 C）。 */
    fun writeOp(ctx: Context, req: JSONObject): JSONObject {
        // Any unexpected exception becomes an err reply carrying the exception message, or the
        // class name when there is no message.
        val op = req.optString(""); val id = req.optString(""); val path = req.optString("path")
        return try { when (op) {
            "" -> {   // 在 path 指向的文件夹里新建一层空文件夹
                // okName trims the name and rejects empty names, "." or "..", and names containing
                // either slash.
                val name = okName(req.optString("name")) ?: return errJ("")
                val root = sdRoot().canonicalFile
                // The parent folder is resolved and bounds-checked just as in dirList.
                val parent = try { if (path.isEmpty()) root else java.io.File(root, path).canonicalFile } catch (_: Exception) { return errJ("") }
                if (!underRoot(parent, root) || !parent.isDirectory) return errJ("")
                val dst = java.io.File(parent, name)
                // mkdir creates only the last path level, and the existence check comes first so a
                // name clash gets its own message.
                if (dst.exists()) errJ("同名文件或文件夹已存在") else if (dst.mkdir()) okJ() else errJ("新建失败（没有权限？）")
            }
            "del" -> {
                if (id.startsWith("path:")) {
                    // File.delete fails on a non-empty folder, which ends in the generic error
                    // reply.
                    val f = fsFile(id) ?: return errJ("找不到这个文件")
                    if (f.delete()) okJ() else errJ("")
                } else if (path.isNotEmpty()) {   // 按文件夹浏览里的相对路径删
                    val root = sdRoot().canonicalFile
                    val f = try { java.io.File(root, path).canonicalFile } catch (_: Exception) { return errJ("找不到这个文件") }
                    if (!underRoot(f, root) || !f.exists()) return errJ("找不到这个文件")
                    // Non-empty folders are refused with an explicit message instead of a failed
                    // delete.
                    if (f.isDirectory && f.list()?.isNotEmpty() == true) return errJ("文件夹非空，先清空里面的文件")
                    if (f.delete()) okJ() else errJ("")
                } else {
                    // Apps are refused. Only the listed media prefixes reach MediaStore, and
                    // everything else is reported as not found.
                    when (id.substringBefore(':')) {
                        "app" -> return errJ("应用不能在这里删除")
                        "aud", "fil", "img", "vid", "shot" -> {}
                        else -> return errJ("找不到这个文件")
                    }
                    val uri = mediaUri(id) ?: return errJ("找不到这个文件")
                    // Zero affected rows becomes an error. An exception, such as a security
                    // refusal, sends its message back to the client.
                    try { if (ctx.contentResolver.delete(uri, null, null) > 0) okJ() else errJ("系统不允许直接删除这个文件") }
                    catch (e: Exception) { errJ("" + (e.message ?: "")) }
                }
            }
            "rename" -> {
                val newName = okName(req.optString("name")) ?: return errJ("")
                if (id.startsWith("path:")) {
                    val f = fsFile(id) ?: return errJ("找不到这个文件")
                    // The file stays in the same folder; only its name changes.
                    val dst = java.io.File(f.parentFile, newName)
                    if (dst.exists()) errJ("同名文件已存在") else if (f.renameTo(dst)) okJ() else errJ("")
                } else if (path.isNotEmpty()) {   // 按文件夹浏览里的相对路径改名
                    val root = sdRoot().canonicalFile
                    val f = try { java.io.File(root, path).canonicalFile } catch (_: Exception) { return errJ("找不到这个文件") }
                    if (!underRoot(f, root) || !f.exists()) return errJ("找不到这个文件")
                    val dst = java.io.File(f.parentFile, newName)
                    if (dst.exists()) errJ("同名文件已存在") else if (f.renameTo(dst)) okJ() else errJ("")
                } else {
                    when (id.substringBefore(':')) {
                        "app" -> return errJ("应用不能改名")
                        "aud", "fil", "img", "vid", "shot" -> {}
                        else -> return errJ("找不到这个文件")
                    }
                    val uri = mediaUri(id) ?: return errJ("找不到这个文件")
                    // Only DISPLAY_NAME is updated, through MediaStore rather than the file
                    // system.
                    try { if (ctx.contentResolver.update(uri, android.content.ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, newName) }, null, null) > 0) okJ() else errJ("系统不允许改名") }
                    catch (e: Exception) { errJ("" + (e.message ?: "")) }
                }
            }
            else -> errJ("")
        } } catch (e: Exception) { errJ("" + (e.message ?: e.javaClass.simpleName)) }
    }
    /**
     * Skips apps flagged FLAG_SYSTEM. Size and time come from the APK file at sourceDir, or 0 when
     * that file is missing.
     */
    private fun appList(ctx: Context): List<Item> {
        val pm = ctx.packageManager
        val out = ArrayList<Item>()
        try {
            for (ai in pm.getInstalledApplications(0)) {
                if (ai.flags and ApplicationInfo.FLAG_SYSTEM != 0) continue
                val apk = File(ai.sourceDir)
                out.add(Item("app:${ai.packageName}", pm.getApplicationLabel(ai).toString(),
                    if (apk.exists()) apk.length() else 0, if (apk.exists()) apk.lastModified() else 0,
                    "application/vnd.android.package-archive"))
            }
        } catch (_: Exception) {}
        // Sorted by lowercased label, so app listings are alphabetical, unlike the newest-first
        // media lists.
        out.sortBy { it.name.lowercase() }
        return out
    }

    /** 取某一类的全量列表，并标上收藏。 */
    fun list(ctx: Context, cat: String): List<Item> {
        // For the favourites case, each stored id is resolved again. Ids that no longer resolve
        // are dropped silently, and the rest are sorted newest first.
        val list = if (cat == "") favs().mapNotNull { resolveItem(ctx, it) }.toMutableList().also { it.sortByDescending { x -> x.ts } }
            else if (cat == "app") appListCached(ctx)
            else mediaList(ctx, cat)
        // Stamped on every call because cached app items and fresh media items share the same
        // mutable field.
        val favset = favs(); list.forEach { it.fav = favset.contains(it.id) }
        return list
    }

    /** 按 id 解析条目（给 get / 收藏列表用）。 */
    private fun resolveItem(ctx: Context, id: String): Item? {
        val cat = id.substringBefore(':')
        return when (cat) {
            "img", "shot", "vid", "aud", "" -> {
                val src = if (cat == "") "doc" else cat
                // The whole category is fetched first. The direct row lookup is preferred, and the
                // list only serves as a fallback when that lookup fails.
                val all = mediaList(ctx, src)
                directMediaItem(ctx, id) ?: all.firstOrNull { it.id == id }
            }
            "app" -> appListCached(ctx).firstOrNull { it.id == id }
            "path" -> fsFile(id)?.takeIf { it.isFile }?.let { fsItem(it) }   // 文件系统项：直接按路径构造
            else -> null
        }
    }
    /** 按 id 自带的源 + 行号直接查一条，不查整类；查不到返回 null。 */
    private fun directMediaItem(ctx: Context, id: String): Item? {
        // A key that is not numeric means no direct lookup is possible.
        val cat = id.substringBefore(':'); val rowid = id.substringAfter(':').toLongOrNull() ?: return null
        val src: android.net.Uri = when (cat) {
            "img", "shot" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "vid" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "aud" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            "fil" -> MediaStore.Files.getContentUri("external")
            else -> return null
        }
        // Columns are read by position, matching the BASE_COLS order, and time is converted from
        // seconds to milliseconds as in queryMedia.
        return try { ctx.contentResolver.query(android.content.ContentUris.withAppendedId(src, rowid), BASE_COLS, null, null, null)
            ?.use { if (it.moveToFirst()) Item(id, it.getString(1) ?: "", if (it.isNull(2)) 0L else it.getLong(2),
                (if (it.isNull(3)) 0L else it.getLong(3)) * 1000, it.getString(4) ?: "") else null }
        } catch (_: Exception) { null }
    }

    // ---------------- 增量分页（列表分页：媒体走 LIMIT/OFFSET；其余取全量切片） ----------------
    /** 某一类的条目总数（媒体取查询行数，app / 收藏为列表长度）。 */
    fun count(ctx: Context, cat: String): Int = when (cat) {
        "all" -> -2                   // 哨兵：总数未知
        "" -> favs().size
        "app" -> appListCached(ctx).size
        else -> mediaSpec(cat)?.let { mediaCount(ctx, it) } ?: 0
    }
    /** 取一页：返 (该页条目, 总条数[媒体为查询行数，其余为列表大小])；off 越界返空页。 */
    fun listPage(ctx: Context, cat: String, off: Int, lim: Int): Pair<List<Item>, Int> {
        // Categories with a MediaQuery are paged in SQL; all others are sliced from a full list.
        val mq = mediaSpec(cat)
        if (mq != null) {
            val total = mediaCount(ctx, mq)
            // An offset at or past total skips the query and returns an empty page.
            val real = if (off < total) mediaPage(ctx, mq, off, lim) else emptyList()
            // 保险：LIMIT/OFFSET 意外返空时，回退全量切一页
            val page = if (real.isEmpty() && off < total && total > 0) {
                val all = mediaList(ctx, cat)
                // For example, with 100 rows, off=90 and lim=60, the slice is subList(90, 100).
                all.subList(off.coerceIn(0, all.size), minOf(all.size, off + lim))
            } else real
            val favset = favs(); page.forEach { it.fav = favset.contains(it.id) }
            return page to total
        }
        // The offset is clamped to the list size, so 25 apps with off=40 give m=25, an empty page,
        // and total 25.
        val all = list(ctx, cat); val m = off.coerceIn(0, all.size)
        return all.subList(m, minOf(all.size, m + lim)) to all.size
    }

    /** 把一条 Item 打开成输入流（app 读安装包，path 读本机文件，其余走 MediaStore）；失败返回 null。 */
    fun openStream(ctx: Context, id: String): InputStream? {
        // "app" opens the APK at sourceDir, "path" opens the local file, and other prefixes go
        // through mediaUri. Failures return null.
        val cat = id.substringBefore(':')
        return try {
            when (cat) {
                "app" -> ctx.packageManager.getApplicationInfo(id.substringAfter(':'), 0).let { FileInputStream(File(it.sourceDir)) }
                "path" -> fsFile(id)?.let { FileInputStream(it) }
                else -> mediaUri(id)?.let { ctx.contentResolver.openInputStream(it) }
            }
        } catch (_: Exception) { null }
    }

    /**
     * The id key must be a numeric MediaStore row id. For example, "vid:42" becomes the video
     * table URI with 42 appended.
     */
    private fun mediaUri(id: String): android.net.Uri? {
        val cat = id.substringBefore(':'); val rowid = id.substringAfter(':').toLongOrNull() ?: return null
        val src: android.net.Uri = when (cat) {
            "img", "shot" -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
            "vid" -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
            "aud" -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
            "fil" -> MediaStore.Files.getContentUri("external")
            else -> return null
        }
        return android.content.ContentUris.withAppendedId(src, rowid)
    }

    // ---------------- 缩略图（B 端） ----------------
    // 缩到 360px 盒内；JPEG 从质量 82 起每次降 18，直到 ≤190000 B 或质量降到 30 以下。
    /** 取一张缩略图的 JPEG 字节；非图片/读不到返 null。 */
    fun thumb(ctx: Context, id: String): ByteArray? {
        // Any failure while building the bitmap returns null before compression.
        val cat = id.substringBefore(':')
        val bmp: android.graphics.Bitmap = try {
            when {
                // The icon drawable is stretched to 144×144 regardless of its own size.
                cat == "app" -> {   // App：取应用图标，画到 144×144 位图
                    val d = ctx.packageManager.getApplicationIcon(id.substringAfter(':'))
                    val b = android.graphics.Bitmap.createBitmap(144, 144, android.graphics.Bitmap.Config.ARGB_8888)
                    val cv = android.graphics.Canvas(b); d.setBounds(0, 0, 144, 144); d.draw(cv); b
                }
                cat == "path" -> {   // 文件系统：按扩展名判图片，按 2 的幂采样缩到 360 盒内
                    val f = fsFile(id)
                    val mime = if (f != null && f.isFile) android.webkit.MimeTypeMap.getSingleton()
                        .getMimeTypeFromExtension(f.name.substringAfterLast('.', "").lowercase()) ?: "" else ""
                    if (!mime.startsWith("image/")) null
                    else {
                        val m = 360
                        val o = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        // With inJustDecodeBounds set, this call fills only outWidth and
                        // outHeight.
                        android.graphics.BitmapFactory.decodeFile(f!!.path, o)
                        // The sample size doubles until both sides fit in 360. For example,
                        // 4000×3000 tries 1, 2, 4 and 8, then stops at 16, giving 250×187.
                        var s = 1; while (o.outWidth / s > m || o.outHeight / s > m) s *= 2
                        android.graphics.BitmapFactory.decodeFile(f.path, android.graphics.BitmapFactory.Options().apply { inSampleSize = s })
                    }
                }
                else -> mediaUri(id)?.let { u -> ctx.contentResolver.loadThumbnail(u, android.util.Size(360, 360), null) }
            }
        } catch (_: Exception) { null } ?: return null
        return try {
            var q = 82
            var bytes: ByteArray
            // There are at most three attempts, at quality 82, 64 and 46. The last result is
            // returned even if it is still above 190000 bytes.
            do {
                val stream = java.io.ByteArrayOutputStream()
                bmp.compress(android.graphics.Bitmap.CompressFormat.JPEG, q, stream)
                bytes = stream.toByteArray()
                q -= 18
            } while (bytes.size > 190000 && q > 30)
            bytes
        } catch (_: Exception) { null }
    }

}
