/*
 * Keeps a persisted, newest-first list of download tasks and runs them on a small daemon thread
 * pool. startDirect and startHls create a Task, put it at the front of the list, hand it to
 * runDirect or runHls, and save. Each worker registers a cancel flag before it is queued, reports
 * progress by writing the Task's volatile fields, and in finally removes the flag, saves and syncs
 * DownloadService. Finished files go into the public Downloads collection through MediaStore as
 * pending entries, which are made visible only after all bytes are written. init must run before
 * anything else, because every path uses app.
 */
package com.zalvoza.app.browser

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.webkit.CookieManager
import android.widget.Toast
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * 自建下载中心（不依赖系统下载器）。
 *
 * 几条路并存：
 *  - kind=app ：App 自己走 HttpURLConnection 流式下载到私有缓存 .part（支持 HTTP Range 断点续传），
 *    完成后经 MediaStore 复制到「下载」目录。
 *  - kind=hls ：App 侧逐段下载 m3u8 → 合并单文件写入「下载」（见 [HlsDownloader]）。
 *  - kind=dm  ：历史遗留（旧版用系统下载器）。启动恢复时若仍在跑，判定为已停滞，标失败提示重试。
 *  app 与 hls 共用下载线程池，最多 [DOWNLOAD_CONCURRENCY] 路。
 *
 * 任务列表 SharedPreferences 持久化，页面关了进度仍在。队列化：新任务先排队，有名额才真跑。
 */
object DownloadCenter {

    /**
     * Persisted as plain ints by save and read back by load, so changing a value changes the
     * meaning of saved tasks.
     */
    const val QUEUED = 0
    const val RUNNING = 1
    const val DONE = 2
    const val FAILED = 3

    /** 下载线程池的并发路数 */
    private const val DOWNLOAD_CONCURRENCY = 2

    /**
     * Shared between UI callers and one pool worker. Progress fields are volatile so readers see
     * updates without taking lock, and the task's worker is what increments bytes.
     */
    class Task(
        val id: String,
        var title: String,      // 可能因同名自动改名成 "名 (2).ext"
        val url: String,
        var kind: String,       // app / hls / dm（app=App 直链通道，可断点续传；dm=旧版系统下载器遗留）
        val ua: String,
        val referer: String?,
        val createdAt: Long,
        val subDir: String = ""   // 「下载」下的子目录（空=直接放 Download）
    ) {
        /**
         * Lifecycle: runDirect and runHls set QUEUED, the worker sets RUNNING, and the run ends in
         * DONE or FAILED. retry sends a FAILED task back through QUEUED.
         */
        @Volatile var status: Int = QUEUED
        @Volatile var bytes: Long = 0      // 已下字节（hls=已写片段字节。app=已下总字节含旧续传；dm=DM 已下）
        @Volatile var done: Long = 0       // hls 专用：已完成片段数
        /**
         * -1 means unknown, and fraction then reports -1 instead of a ratio.
         */
        @Volatile var total: Long = -1     // app=总字节(Content-Range/Content-Length)，-1 未知；hls=片段数；dm=总字节
        @Volatile var fileUri: String? = null
        @Volatile var mime: String? = null
        @Volatile var error: String? = null
        @Volatile var dmId: Long = -1      // kind=dm 时系统 DownloadManager 的 id；app/hls 为 -1

        /**
         * save does not store these speed fields, so they start again at zero after load.
         */
        var lastBytes: Long = 0            // 测速：上次采样字节
        var lastTime: Long = 0             // 测速：上次采样时刻
        var speed: Long = 0                // 测速：当前速度

        /** 进度 0..1；未知总量返回 -1 */
        fun fraction(): Float = when {
            // DONE is checked first, so a finished task reads 1 even when total was never known.
            status == DONE -> 1f
            // Example: an hls task with done 30 and total 120 segments reads 0.25, whatever bytes
            // holds.
            kind == "hls" -> if (total > 0) done.toFloat() / total else -1f   // done/total 都是段数
            // Example: an app task with bytes 3_000_000 and total 12_000_000 reads 0.25.
            total > 0 -> bytes.toFloat() / total
            else -> -1f
        }
    }

    /**
     * Guards the tasks list and inited. Task fields are read and written without it.
     */
    private val lock = Any()
    /**
     * add inserts at index 0, so the newest task comes first. save relies on this when it keeps
     * only the first 200.
     */
    private val tasks = ArrayList<Task>()            // 新的在前
    /**
     * Runs at most DOWNLOAD_CONCURRENCY jobs at a time. Extra jobs wait in the executor's queue
     * while their task shows QUEUED. Daemon threads do not keep the process alive.
     */
    private val pool = Executors.newFixedThreadPool(DOWNLOAD_CONCURRENCY) { r -> Thread(r).apply { isDaemon = true } }
    /**
     * Keyed by task id. An entry exists from just before pool.execute until the worker's finally
     * block.
     */
    private val cancels = ConcurrentHashMap<String, AtomicBoolean>()  // app/hls 取消标志
    /**
     * Workers run off the main thread, so toasts are posted through this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    private var inited = false
    private lateinit var app: Context

    /**
     * Idempotent: only the first call stores the application context and loads saved tasks.
     * Loading under lock means no caller sees a half-filled list.
     */
    fun init(ctx: Context) {
        synchronized(lock) {
            if (inited) return
            inited = true
            app = ctx.applicationContext
            load()
        }
    }

    /**
     * Copies the list so callers can iterate while workers add or remove tasks. The Task objects
     * are shared, so their fields keep changing.
     */
    fun snapshot(): List<Task> = synchronized(lock) { ArrayList(tasks) }

    fun activeCount(): Int = synchronized(lock) { tasks.count { it.status == QUEUED || it.status == RUNNING } }

    /** 顶层直链：App 自己下（支持断点续传）。[subDir] 放「下载」的子目录（空=根） */
    fun startDirect(url: String, title: String, ua: String, referer: String?, subDir: String = ""): Task {
        // uniqueTitle compares only with titles already in the task list. A clash with a file
        // already in Downloads is handled by reading back the name MediaStore assigns.
        val task = Task(UUID.randomUUID().toString(), uniqueTitle(title), url, "app", ua, referer, System.currentTimeMillis(), subDir)
        // The task is listed before its worker starts, so any save from the worker includes it.
        add(task)
        runDirect(task)
        save()
        return task
    }

    /** HLS：App 侧逐段下载并合并为单文件写入「下载」（不依赖系统下载器）。subDir 同上 */
    fun startHls(url: String, title: String, ua: String, referer: String?, subDir: String = ""): Task {
        // HLS titles skip uniqueTitle here. runHls replaces the extension and takes the name
        // MediaStore actually stored.
        val task = Task(UUID.randomUUID().toString(), title, url, "hls", ua, referer, System.currentTimeMillis(), subDir)
        add(task)
        runHls(task)
        save()
        return task
    }

    /** 取消进行中的下载（hls/app=中断循环并删半成品；dm=remove 掉系统任务）。 */
    fun cancel(t: Task) {
        // Finished or failed tasks are left untouched.
        if (t.status != QUEUED && t.status != RUNNING) return
        if (t.kind == "hls" || t.kind == "app") {
            // runDirect and runHls register the flag before queuing, so a queued task is cancelled
            // the same way as a running one: the worker sees the flag when it starts or inside its
            // loops.
            val flag = cancels[t.id]
            if (flag != null) flag.set(true)   // worker 看到后标失败+删半成品
            else {
                // 还在队列（worker 没起来）：删掉私有 .part 直接标失败
                if (t.kind == "app") partFile(t).delete()
                // Reached only when no worker flag is registered for a queued or running task. In
                // that case the task is failed directly here.
                t.status = FAILED; t.error = "已取消"; save()
            }
        } else {
            // removeDm ignores negative ids, so a dm task without a system id is simply marked
            // failed.
            removeDm(t.dmId)
            t.status = FAILED; t.error = "已取消"; save()
        }
    }

    /** 重试失败任务。App 直链从已下字节续传；HLS 整段重下；dm 旧遗留退化为直链重下 */
    fun retry(t: Task) {
        if (t.status != FAILED) return
        // Read before error is cleared below. Only the dm branch uses it, since "已存在" comes from
        // reasonText's file-exists message, which only dm tasks receive.
        val fileExisted = t.error?.contains("已存在") == true   // 上次因「文件已存在」失败
        t.error = null
        // app keeps total because runDirect's 416 branch falls back on it when the server omits
        // Content-Range. bytes is reset from the .part length when the worker starts.
        if (t.kind != "app") {
            // app 保留已下字节供 Range 续传；hls/dm 重置进度
            t.bytes = 0; t.done = 0; t.total = -1
        }
        t.fileUri = null; t.speed = 0
        when (t.kind) {
            "hls" -> runHls(t)
            "app" -> runDirect(t)   // 从已下字节续传（复用 .part）
            else -> {               // dm（旧遗留）：交给系统移除旧任务，改用 App 直链重下
                removeDm(t.dmId)
                // From here on the task runs as an app download with its own .part file.
                t.dmId = -1; t.kind = "app"
                t.bytes = 0; t.total = -1
                // Example: "clip.mp4" retried at a time whose millis end in 12345 becomes
                // "clip_12345.mp4".
                if (fileExisted) t.title = withSuffix(t.title)
                runDirect(t)
            }
        }
        // Persists the QUEUED state that runHls or runDirect just set.
        save()
    }

    /** 删除任务；进行中的先取消。[deleteFile] 为 true 时一并删除已下载的文件 */
    fun remove(t: Task, deleteFile: Boolean) {
        // For app and hls tasks this only raises the flag; the worker cleans up its own partial
        // output on its thread.
        if (t.status == QUEUED || t.status == RUNNING) cancel(t)
        // Also clears a .part kept on failure for resuming, which no later retry can use once the
        // task is gone.
        if (t.kind == "app") runCatching { partFile(t).delete() }   // 顺带清私有半成品
        if (deleteFile) {
            if (t.kind == "dm") removeDm(t.dmId)
            else t.fileUri?.let { runCatching { app.contentResolver.delete(Uri.parse(it), null, null) } }
        }
        // A worker still running keeps its own reference. Its final save writes the list without
        // this task.
        synchronized(lock) { tasks.remove(t) }
        save()
    }

    fun clearFinished() {
        // Failed tasks go too, together with any .part files kept for resuming, which stay in the
        // cache directory.
        synchronized(lock) { tasks.removeAll { it.status == DONE || it.status == FAILED } }
        save()
    }

    /** 文件是否还在（用户可能手动删了）：能否经 contentResolver 打开 */
    fun exists(uri: Uri): Boolean {
        // Any exception, such as a deleted entry or lost access, yields false.
        return try { app.contentResolver.openFileDescriptor(uri, "r")?.close(); true } catch (_: Exception) { false }
    }

    /** 刷新仍在进行的「旧版系统下载器」(kind=dm) 任务进度：查询有无进展。（App 自下/HLS 任务由各自线程上报进度） */
    fun refresh() {
        // A filtered copy is taken under lock, so the cursor queries below run without holding it.
        val running = synchronized(lock) { tasks.filter { it.kind == "dm" && (it.status == RUNNING || it.status == QUEUED) } }
        if (running.isEmpty()) return
        val dm = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        var anyChanged = false
        for (t in running) {
            // If the query throws or returns no cursor, the task is skipped until the next
            // refresh.
            val cur: Cursor = try { dm.query(DownloadManager.Query().setFilterById(t.dmId)) } catch (_: Exception) { null } ?: continue
            cur.use {
                // No row means the id no longer exists in DownloadManager.
                if (!it.moveToFirst()) { t.status = FAILED; t.error = "任务已被移除"; anyChanged = true; return@use }
                val st = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
                val b = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
                val tsz = it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
                when (st) {
                    DownloadManager.STATUS_SUCCESSFUL -> {
                        // Prefers the reported total size and falls back to bytes-so-far when the
                        // total is not positive.
                        t.bytes = if (tsz > 0) tsz else b; t.total = t.bytes
                        t.fileUri = dm.getUriForDownloadedFile(t.dmId)?.toString()
                        t.mime = dm.getMimeTypeForDownloadedFile(t.dmId)
                        t.status = DONE
                        toast("下载完成：${t.title}")
                        anyChanged = true
                    }
                    DownloadManager.STATUS_FAILED -> {
                        val reason = it.getInt(it.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                        t.status = FAILED; t.error = reasonText(reason)
                        toast("下载失败：${t.title}")
                        anyChanged = true
                    }
                    else -> {
                        // Pending, running and paused states all land here and count as RUNNING.
                        t.bytes = b; t.total = if (tsz > 0) tsz else -1
                        t.status = RUNNING
                        // 字节仍为 0 且已超过 90 秒：判停滞失败，让用户点重试改用自带下载器
                        if (b == 0L && System.currentTimeMillis() - t.createdAt > 90_000) {
                            t.status = FAILED
                            t.error = "系统下载长时间无进度（可能被系统限制），点重试继续"
                            anyChanged = true
                        }
                    }
                }
            }
        }
        // Byte progress alone is not saved; only status changes are.
        if (anyChanged) save()
    }

    private fun removeDm(id: Long) {
        if (id < 0) return
        try { (app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(id) } catch (_: Exception) {}
    }

    /**
     * HTTP status codes are matched first. DownloadManager's ERROR_ constants lie outside
     * 400..599, so they reach the later branches.
     */
    private fun reasonText(reason: Int): String = when (reason) {
        in 400..599 -> "HTTP $reason（链接可能已失效或需要登录）"
        DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "文件已存在（重试会自动改名）"
        DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
        DownloadManager.ERROR_DEVICE_NOT_FOUND -> "找不到存储设备"
        DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "重定向次数过多"
        DownloadManager.ERROR_HTTP_DATA_ERROR -> "网络数据错误"
        DownloadManager.ERROR_CANNOT_RESUME -> "无法继续下载"
        DownloadManager.ERROR_FILE_ERROR -> "文件写入错误"
        else -> "下载出错（$reason）"
    }

    // ===== HLS：App 逐段下载 + 合并单文件写入「下载」=====

    /** HLS 下载：逐段拉取并合并写入「下载」目录；失败或取消时删除半成品。 */
    private fun runHls(t: Task) {
        // Registered before queuing so cancel can reach the task while it waits for a pool thread.
        val cancel = AtomicBoolean(false)
        cancels[t.id] = cancel
        t.status = QUEUED; DownloadService.sync(app)   // 入列即起后台保活服务（锁屏续下）

        pool.execute {
            var outUri: Uri? = null
            try {
                // Checked when a pool thread finally picks the job up. A task cancelled while
                // waiting fails without creating a MediaStore entry.
                if (cancel.get()) throw HlsDownloader.Cancelled()
                t.status = RUNNING
                // The header function is called with each request's URL, so cookies are looked up
                // for that URL.
                val dl = HlsDownloader { headersFor(it, t.ua, t.referer) }   // 每个请求的请求头
                val pl = dl.load(t.url)
                if (pl.live) toast("疑似直播流，只会下载当前列表里的片段")

                // 先在最终位置建一个 pending 文件再流式写入，不在内存里累积片段
                val resolver = app.contentResolver
                val values = ContentValues().apply {
                    // Strips a trailing .m3u8, .ts or .mp4 in any case and appends the playlist's
                    // extension. Example: "Show.M3U8" with ext "mp4" gives "Show.mp4".
                    put(MediaStore.Downloads.DISPLAY_NAME, t.title.replace(Regex("(?i)\\.(m3u8|ts|mp4)$"), "") + "." + pl.ext)
                    put(MediaStore.Downloads.MIME_TYPE, pl.mime)
                    // Gives "Download" or "Download/<subDir>" under shared storage.
                    put(MediaStore.Downloads.RELATIVE_PATH, if (t.subDir.isEmpty()) Environment.DIRECTORY_DOWNLOADS else Environment.DIRECTORY_DOWNLOADS + "/" + t.subDir)
                    // Hidden from other apps until IS_PENDING is set back to 0 after the last
                    // segment is written.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw java.io.IOException("无法在「下载」目录创建文件")
                // Stored so the catch block can delete the partly written entry.
                outUri = uri
                t.fileUri = uri.toString(); t.mime = pl.mime
                // MediaStore 遇同名会自动加后缀（x.mp4→x(1).mp4）；查实际落地名同步进标题
                runCatching {
                    resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)?.use { c ->
                        if (c.moveToFirst()) t.title = c.getString(0)
                    }
                }

                // For hls, total counts segments, which fraction divides done by.
                t.total = pl.segments.size.toLong()
                val stream = resolver.openOutputStream(uri) ?: throw IOException("无法写入文件")
                // bytes 按实际写出字节累计（真实写盘速度），done 仍是已完成片段数
                Counting(BufferedOutputStream(stream, 65536), t).use { counting ->
                    dl.writeTo(pl, counting, { d, _ -> t.done = d.toLong() }, { cancel.get() })
                }
                // Checked again after the stream closes, so a cancel that arrives near the end
                // still discards the file.
                if (cancel.get()) throw HlsDownloader.Cancelled()

                // 定稿：取消 pending（媒体库立即可见）
                resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                // done is set to total so fraction reads exactly 1.
                t.done = t.total; t.status = DONE
                toast("下载完成：${t.title}")
            } catch (c: Throwable) {
                // 失败/取消都删半成品
                outUri?.let { u -> runCatching { app.contentResolver.delete(u, null, null) } }
                t.fileUri = null
                t.status = FAILED
                val isCancel = c is HlsDownloader.Cancelled
                t.error = if (isCancel) "已取消" else (c.message ?: c.javaClass.simpleName)
                // Cancellations fail quietly, with no toast.
                if (!isCancel) toast("下载失败：${t.title}")
            } finally {
                // After this, cancel sees DONE or FAILED and does nothing.
                cancels.remove(t.id)
                save()
                DownloadService.sync(app)   // 同步后台保活服务状态
            }
        }
    }

    /** App 直链的私有半成品文件（cache）。断点续传从它的长度起发 Range。 */
    private fun partFile(t: Task): File = File(File(app.cacheDir, "dlparts").apply { mkdirs() }, "${t.id}.part")

    /** 新直链下载：App 自己用 HttpURLConnection 流式下载（支持 Range 断点续传），不用系统下载器。
     *  私有 .part 只在拿到完整文件的响应（2xx 非 206）时才创建/覆盖；206 续传只追加。 */
    private fun runDirect(t: Task) {
        val cancel = AtomicBoolean(false)
        cancels[t.id] = cancel
        t.status = QUEUED; DownloadService.sync(app)   // 入列即起后台保活服务（锁屏续下）

        pool.execute {
            val part = partFile(t)
            var outUri: Uri? = null
            var http: HttpURLConnection? = null
            try {
                if (cancel.get()) throw HlsDownloader.Cancelled()
                t.status = RUNNING
                // 已下字节：part 文件真实长度
                var start = if (part.exists()) part.length() else 0L
                t.bytes = start

                val conn = URL(t.url).openConnection() as HttpURLConnection
                http = conn
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.instanceFollowRedirects = true
                headersFor(t.url, t.ua, t.referer).forEach { (k, v) -> conn.setRequestProperty(k, v) }
                // Example: a 4_000_000-byte .part sends "bytes=4000000-".
                if (start > 0) conn.setRequestProperty("Range", "bytes=$start-")

                val code = conn.responseCode
                val input: InputStream? = when {
                    // 206：续传生效——Content-Length=剩余字节，part.length+剩余=总大小
                    code == 206 -> {
                        val clen = conn.contentLengthLong
                        // Example: start 4_000_000 plus Content-Length 6_000_000 gives total
                        // 10_000_000.
                        if (clen >= 0) t.total = start + clen
                        conn.inputStream
                    }
                    // 其余 2xx：整文件。part 已是旧内容，必须丢掉重下
                    code in 200..299 -> {
                        // A plain 200 means the server ignored Range, so the old partial bytes
                        // cannot be appended to.
                        if (start > 0) { part.delete(); start = 0; t.bytes = 0 }
                        conn.contentLengthLong.let { if (it >= 0) t.total = it }
                        conn.inputStream
                    }
                    // 416：Range 起点超文件末尾——part 已≥真实文件。比对服务器总大小：
                    // 相等=本就下完，直接收尾；不等=服务器文件已变，丢弃失败让用户重下
                    code == 416 && start > 0 -> {
                        val rangeTotal = conn.getHeaderField("Content-Range")?.substringAfter("*/", "")?.trim()?.toLongOrNull() ?: -1L
                        if (rangeTotal >= 0 && rangeTotal != start) {
                            part.delete()
                            throw java.io.IOException("文件已变化（与服务器大小对不上），请重新下载")
                        }
                        if (rangeTotal >= 0) t.total = rangeTotal
                        else if (t.total < 0) t.total = start      // 服务没给 Content-Range：无法核对，不删
                        // A null input skips the write loop and goes straight to finalizing the
                        // existing .part.
                        null
                    }
                    // 4xx/5xx：错误页不落盘、不标「完成」
                    code in 400..599 -> throw java.io.IOException("HTTP $code（链接可能已失效或需要登录）")
                    else -> throw java.io.IOException("HTTP $code")
                }
                if (input != null) {
                    input.use { ins ->
                        FileOutputStream(part, /*append=*/ start > 0 && code == 206).use { out ->
                            val buf = ByteArray(64 * 1024)
                            while (true) {
                                // Checked before each 64 KiB read, so a cancel takes effect within
                                // one chunk or one blocked read.
                                if (cancel.get()) throw HlsDownloader.Cancelled()
                                val n = ins.read(buf); if (n < 0) break
                                out.write(buf, 0, n); t.bytes += n
                            }
                            out.flush()
                        }
                    }
                }
                // Example: total 10_000_000 with bytes 9_500_000 fails here. The non-cancel catch
                // keeps the .part, so retry resumes at 9_500_000.
                if (t.total > 0 && t.bytes < t.total)
                    throw java.io.IOException("连接中断（已下 ${t.bytes}/${t.total}），点重试可续传")
                if (cancel.get()) throw HlsDownloader.Cancelled()

                // 收尾：part → MediaStore（先 pending 再定稿）
                val resolver = app.contentResolver
                // t.mime is set only when a run finishes, so a new task guesses the type from its
                // title's extension.
                val mime = t.mime ?: guessMime(t.title)
                val values = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, t.title)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, if (t.subDir.isEmpty()) Environment.DIRECTORY_DOWNLOADS else Environment.DIRECTORY_DOWNLOADS + "/" + t.subDir)
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                    ?: throw java.io.IOException("无法在「下载」目录创建文件")
                outUri = uri
                val stream = resolver.openOutputStream(uri) ?: throw IOException("无法写入文件")
                // Copies the whole .part into the pending entry with a 64 KiB buffer.
                stream.use { out -> FileInputStream(part).use { it.copyTo(out, 65536) } }
                // A cancel during the copy lands in catch, which deletes both the pending entry
                // and the .part.
                if (cancel.get()) throw HlsDownloader.Cancelled()
                resolver.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
                // contentResolver.insert 自动给实际落地名（x(1).mp4 等）存进了 DISPLAY_NAME，查回同步标题
                runCatching {
                    resolver.query(uri, arrayOf(MediaStore.Downloads.DISPLAY_NAME), null, null, null)?.use { c ->
                        if (c.moveToFirst()) t.title = c.getString(0)
                    }
                }
                // total is set to bytes so fraction stays 1. The .part is deleted only after the
                // entry is committed.
                t.fileUri = uri.toString(); t.mime = mime; t.total = t.bytes; t.status = DONE
                part.delete()
                toast("下载完成：${t.title}")
            } catch (c: Throwable) {
                // Also counts as a cancel when the flag is set but a different exception surfaced,
                // such as a read failing mid-cancel.
                val isCancel = c is HlsDownloader.Cancelled || cancel.get()
                // 任何失败都删掉已建的 pending 草稿，免得媒体库留 0KB 幽灵；取消还顺带删 part
                outUri?.let { u -> runCatching { app.contentResolver.delete(u, null, null) } }
                // Only cancellation deletes the .part. Other failures keep it so retry can send
                // Range from its length.
                if (isCancel) { part.delete(); t.fileUri = null; t.status = FAILED; t.error = "已取消" }
                else { t.status = FAILED; t.error = c.message ?: c.javaClass.simpleName; toast("下载失败：${t.title}") }
            } finally {
                // Runs on every outcome, so the flag never outlives the worker and the final
                // status is always persisted.
                runCatching { http?.disconnect() }
                cancels.remove(t.id); save(); DownloadService.sync(app)
            }
        }
    }

    /** 按扩展名猜 MIME（DM 那条路靠系统；App 直链自己写文件，需手动给类型让「打开」能匹配应用） */
    private fun guessMime(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "mp4" -> "video/mp4"; "mkv" -> "video/x-matroska"; "webm" -> "video/webm"; "mov" -> "video/quicktime"
        "mp3" -> "audio/mpeg"; "m4a" -> "audio/mp4"; "flac" -> "audio/flac"
        "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"
        "apk" -> "application/vnd.android.package-archive"
        "pdf" -> "application/pdf"; "zip" -> "application/zip"
        else -> "application/octet-stream"
    }

    /** 写出时把字节数累计到任务的 bytes */
    private class Counting(private val out: OutputStream, private val t: Task) : OutputStream() {
        override fun write(b: Int) { out.write(b); t.bytes += 1 }
        override fun write(b: ByteArray, off: Int, len: Int) { out.write(b, off, len); t.bytes += len }
        override fun flush() = out.flush()
        override fun close() = out.close()
    }

    private fun add(t: Task) { synchronized(lock) { tasks.add(0, t) } }

    /**
     * Any exception from CookieManager becomes null, and the Cookie header is then left out.
     */
    private fun cookieFor(url: String): String? = runCatching { CookieManager.getInstance().getCookie(url) }.getOrNull()

    /** 下载请求头：UA + Referer + Cookie（WebView 会话 cookie） */
    fun headersFor(u: String, ua: String, referer: String?): Map<String, String> {
        val h = HashMap<String, String>()
        h["User-Agent"] = ua
        if (referer != null) h["Referer"] = referer
        cookieFor(u)?.let { h["Cookie"] = it }
        return h
    }

    /**
     * Example: if "a.mp4" and "a (2).mp4" are both taken, the result is "a (3).mp4". Because dot
     * must be greater than 0, a name like ".mp4" is treated as having no extension.
     */
    private fun uniqueTitle(title: String): String {
        val existing = synchronized(lock) { tasks.map { it.title }.toSet() }
        if (title !in existing) return title
        val dot = title.lastIndexOf('.')
        val base = if (dot > 0) title.substring(0, dot) else title
        val ext = if (dot > 0) title.substring(dot) else ""
        var i = 2
        while ("$base ($i)$ext" in existing) i++
        return "$base ($i)$ext"
    }

    /** 失败重试：给标题加 _时间戳 后缀，绕开「文件已存在」错误 */
    private fun withSuffix(title: String): String {
        val dot = title.lastIndexOf('.')
        val base = if (dot > 0) title.substring(0, dot) else title
        val ext = if (dot > 0) title.substring(dot) else ""
        // The suffix is the current millis modulo 100000, so it holds at most five digits.
        return "${base}_${System.currentTimeMillis() % 100000}$ext"
    }

    private fun toast(s: String) { main.post { Toast.makeText(app, s, Toast.LENGTH_SHORT).show() } }

    // ==== 持久化（重启恢复）====

    private fun prefs(): SharedPreferences = app.getSharedPreferences("downloads", Context.MODE_PRIVATE)

    /**
     * Called from UI and worker threads. The JSON is built under lock, and apply writes it to disk
     * in the background. Nulls are stored as "" and turned back into null by load.
     */
    private fun save() {
        val arr = JSONArray()
        synchronized(lock) {
            // The list is newest-first, so the oldest tasks beyond 200 are dropped from storage
            // and are gone after the next load.
            for (t in tasks.take(200)) {                 // 只存最近 200 条
                arr.put(JSONObject().apply {
                    put("id", t.id); put("title", t.title); put("url", t.url); put("kind", t.kind)
                    put("ua", t.ua); put("referer", t.referer ?: ""); put("createdAt", t.createdAt)
                    put("status", t.status); put("bytes", t.bytes); put("done", t.done); put("total", t.total)
                    put("fileUri", t.fileUri ?: ""); put("mime", t.mime ?: "")
                    put("error", t.error ?: ""); put("dmId", t.dmId); put("subDir", t.subDir)
                })
            }
        }
        prefs().edit().putString("tasks", arr.toString()).apply()
    }

    /**
     * Runs from init while lock is held. Entries are appended in saved order, which keeps
     * newest-first.
     */
    private fun load() {
        val s = prefs().getString("tasks", null) ?: return
        // Corrupt JSON, or an entry missing id, title, url or kind, stops loading at that point.
        // Tasks parsed before it are kept.
        try {
            val arr = JSONArray(s)
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val t = Task(o.getString("id"), o.getString("title"), o.getString("url"), o.getString("kind"),
                    o.optString("ua"), o.optString("referer").ifEmpty { null }, o.optLong("createdAt"), o.optString("subDir"))
                t.status = o.optInt("status"); t.bytes = o.optLong("bytes"); t.done = o.optLong("done")
                t.total = o.optLong("total", -1); t.fileUri = o.optString("fileUri").ifEmpty { null }
                t.mime = o.optString("mime").ifEmpty { null }; t.error = o.optString("error").ifEmpty { null }
                t.dmId = o.optLong("dmId", -1)
                // HLS 任务上次跑到一半应用被关/杀（worker 也随之没了）→ 标失败+删半成品，避免永远显示「下载中」
                if (t.kind == "hls" && (t.status == QUEUED || t.status == RUNNING)) {
                    t.fileUri?.let { runCatching { app.contentResolver.delete(Uri.parse(it), null, null) } }
                    t.fileUri = null; t.status = FAILED; t.error = "已中断（应用被关闭），可重试"
                }
                // App 直链上次跑到一半被关/杀：未完成的不落盘，.part 原样留着，标失败让用户一点重试续传
                if (t.kind == "app" && (t.status == QUEUED || t.status == RUNNING)) {
                    t.status = FAILED; t.error = "已中断（应用被关闭），点重试可续传"
                }
                // 旧版「系统下载器」任务（kind=dm，历史遗留）上次进行中，标失败让用户改用自带下载器重试
                if (t.kind == "dm" && (t.status == QUEUED || t.status == RUNNING)) {
                    t.status = FAILED; t.error = "旧版系统下载已停滞，点重试改用自带下载器"
                }
                tasks.add(t)
            }
        } catch (_: Exception) {}
    }
}
