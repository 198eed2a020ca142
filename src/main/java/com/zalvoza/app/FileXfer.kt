/*
 * Moves files over an already-opened session socket, keeps a shared list of transfer records that
 * the UI observes, and saves finished records to preferences. On the sending side, sendFiles
 * creates the records and opens a connection on a background thread. It then runs sendOne for each
 * Uri: OFFER, read the ANSWER, stream DATA from the agreed offset while hashing the whole file,
 * send DONE and wait for DACK, and finally send END. On the receiving side, onIncoming reads
 * OFFERs until END. For each one, recvOne looks up a partial file by a name/size/mtime
 * fingerprint, rehashes what it already holds, answers with the resume offset, writes the DATA
 * frames, then compares sizes and SHA-256 before publishing the file. Several threads share state:
 * the list itself, the jobs counter that keeps the foreground service alive, and the flags of each
 * XferJob (cancelled, inData, lastAct, socket, finished, timedOut). Those flags are read by cancel
 * and by the watchdog thread.
 */
package com.zalvoza.app

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.system.Os
import android.webkit.MimeTypeMap
import java.io.DataInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.SocketException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

/**
 * 文件直传：在 [Session] 的原始 socket 上收发文件，支持断点续传和 SHA-256 校验。
 *
 * 协议（帧类型）：
 *   发送方                                  接收方
 *   OFFER 32 (id,name,size,mtime,taken)  →
 *                                        ← ANSWER 33 (id,action,offset,reason)
 *   DATA 34 (pts = 文件偏移)     ×n        →
 *   DONE 35 (id,size,sha256)             →
 *                                        ← DACK 36 (id,ok,reason,sha256)
 *   END 37（全部发完）                     →
 */
object FileXfer {

    /** 默认接收子目录（位于「下载」下）。 */
    const val DEFAULT_DIR = "瞬流"

    /**
     * Newest records come first. The copy-on-write list lets the UI, transfer threads and the
     * recall thread iterate without locking while others add or remove entries.
     */
    val list = CopyOnWriteArrayList<Xfer>()
    /**
     * Invoked only on the main thread, from the runnable that changed posts.
     */
    @Volatile
    var listener: (() -> Unit)? = null

    // ---------- 后台传输 ----------

    /** 正在跑的传输数；>0 时保持前台服务。 */
    private val jobs = AtomicInteger(0)
    /**
     * Main-looper handler that carries both UI refreshes and the delayed service stop.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Rechecks the counter when it runs, so a job that starts during the stop delay keeps the
     * service alive even if this runnable was not removed in time.
     */
    private val stopRunnable = Runnable { if (jobs.get() <= 0) FileService.stop() }

    // ---------- 记录持久化 ----------

    private const val HIST_KEY = "ft_hist"
    /**
     * The list is newest-first, so when there are more finished records than this, the oldest are
     * the ones left out.
     */
    private const val HIST_MAX = 300

    /**
     * Set before parsing starts, so malformed stored JSON is not parsed again on every call.
     */
    @Volatile
    private var restored = false

    /** 从 prefs 恢复已完成的传输记录（只在首次调用时生效）。 */
    @Synchronized
    fun restore() {
        if (restored) return
        restored = true
        try {
            // A missing key yields an empty array. A parse error part-way through stops the loop
            // but keeps the records already added.
            val arr = JSONArray(Link.prefs.getString(HIST_KEY, "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                // When t0 is absent, the record is stamped with the current time.
                val x = Xfer(
                    o.optBoolean("send"), o.optString("name", "file"),
                    o.optString("peer"), o.optLong("t0", System.currentTimeMillis())
                )
                x.peerId = o.optString("pid")
                x.fid = o.optString("fid")
                x.size = o.optLong("size")
                // A restored record counts as fully transferred, so its progress shows complete.
                x.done = x.size
                x.saved = o.optString("saved")
                // An empty stored string means the record had no Uri, so the field stays null.
                x.uri = o.optString("uri").ifEmpty { null }?.let {
                    try { Uri.parse(it) } catch (e: Exception) { null }
                }
                x.state = "done"
                x.msg = "已完成"
                // Appended at the end, so records already in the list stay above the restored
                // ones.
                list.add(x)
            }
        } catch (e: Exception) {
        }
    }

    /** 只持久化完成态且有 fid 和 peerId 的记录，最多 [HIST_MAX] 条。 */
    @Synchronized
    fun saveHist() {
        try {
            val arr = JSONArray()
            for (x in list) {
                // Records are kept only when both fid and peerId are set, because recallSent and
                // recallIncoming need both to match the record on the peer.
                if (x.state != "done" || x.fid.isEmpty() || x.peerId.isEmpty()) continue
                // With 350 finished records, the first 300 in list order (the newest) are written
                // and the rest are dropped.
                if (arr.length() >= HIST_MAX) break
                arr.put(
                    JSONObject()
                        .put("send", x.send).put("name", x.name).put("peer", x.peer)
                        .put("pid", x.peerId).put("fid", x.fid).put("size", x.size)
                        .put("t0", x.t0).put("saved", x.saved)
                        .put("uri", x.uri?.toString() ?: "")
                )
            }
            // apply writes asynchronously; a failure here is silently ignored.
            Link.prefs.edit().putString(HIST_KEY, arr.toString()).apply()
        } catch (e: Exception) {
        }
    }

    /** 仅删本地记录项；进行中的不动。 */
    fun removeLocal(x: Xfer) {
        // Active transfers are left alone; they must be cancelled first.
        if (x.active) return
        list.remove(x)
        saveHist()
        changed(true)
    }

    /**
     * 撤回一条自己发出的记录：进行中的先取消，然后移除本地记录；
     * 若已完成（或正在等对方校验），再通知对方删除。
     */
    fun recallSent(x: Xfer) {
        if (!x.send) return
        // Read before cancel, because cancel rewrites the state of active entries to cancelled.
        val wasDone = x.state == "done" || x.state == "verifying"
        if (x.active) cancel(x)
        list.remove(x)
        saveHist()
        changed(true)
        // The peer is told only when it may hold a complete copy, and only when both ids needed
        // for matching are known.
        if (wasDone && x.fid.isNotEmpty() && x.peerId.isNotEmpty()) {
            try {
                ChatNet.hub.recallFile(x.peerId, x.fid)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * 对方撤回了文件：找到对应的接收记录，进行中的取消，已完成的删除已保存的文件，
     * 再移除记录。
     */
    fun recallIncoming(peerId: String, fid: String) {
        // Runs on a daemon thread because deleting the saved file is provider I/O.
        thread(name = "ft-recall", isDaemon = true) {
            // Matching on both fid and peerId ties the recall to the record received from that
            // peer.
            val x = list.firstOrNull { !it.send && it.fid == fid && it.peerId == peerId }
                ?: return@thread
            // For an active receive, cancel makes recvOne discard the partial file. For a finished
            // one, the saved file is deleted here.
            if (x.active) cancel(x) else x.uri?.let { deleteUri(it) }
            list.remove(x)
            saveHist()
            changed(true)
        }
    }

    /**
     * Uses binary thresholds and the default locale. For example, 1536 gives "2 KB" and 5242880
     * gives "5.0 MB".
     */
    fun human(n: Long): String = when {
        n >= 1L shl 40 -> String.format("%.2f TB", n / (1024.0 * 1024 * 1024 * 1024))
        n >= 1L shl 30 -> String.format("%.2f GB", n / (1024.0 * 1024 * 1024))
        n >= 1L shl 20 -> String.format("%.1f MB", n / (1024.0 * 1024))
        n >= 1L shl 10 -> String.format("%.0f KB", n / 1024.0)
        else -> "$n B"
    }

    /**
     * Written from any thread that calls changed.
     */
    @Volatile
    private var lastNotify = 0L

    /** 通知 UI 刷新；非强制时最多每 250ms 一次。 */
    fun changed(force: Boolean = false) {
        val now = android.os.SystemClock.elapsedRealtime()
        // Non-forced calls within 250 ms of the last accepted one are dropped. Forced calls always
        // post and reset the window.
        if (!force && now - lastNotify < 250) return
        lastNotify = now
        // listener is read when the runnable runs on the main thread, not when the call is posted.
        ui.post { listener?.invoke(); FileService.refresh() }
    }

    /**
     * Updates x.speed in bytes per second. The first call after lastT is reset only records a
     * baseline. Later calls, at least 500 ms apart, blend the new rate in at 40%. For example,
     * 5242880 bytes in 1000 ms against a previous 4000000 gives 4497152.
     */
    private fun progress(x: Xfer) {
        val now = android.os.SystemClock.elapsedRealtime()
        if (x.lastT == 0L) { x.lastT = now; x.lastD = x.done }
        else if (now - x.lastT >= 500) {
            val inst = (x.done - x.lastD) / ((now - x.lastT) / 1000.0)
            x.speed = if (x.speed > 0) x.speed * 0.6 + inst * 0.4 else inst
            x.lastT = now; x.lastD = x.done
        }
        changed(false)
    }

    private fun newXfer(send: Boolean, name: String, peer: String, job: XferJob?): Xfer {
        val x = Xfer(send, name, peer); x.job = job
        // Inserts at the top of the list and forces a refresh, so a new incoming file appears
        // immediately.
        list.add(0, x); changed(true); return x
    }

    /** 取消进行中的传输：把同一 job 下进行中的条目标为取消，并关闭 socket 以打断阻塞读写。 */
    fun cancel(x: Xfer) {
        // Records without a job, such as restored ones, cannot be cancelled.
        val job = x.job ?: return
        job.cancelled = true
        // All active entries of the job are marked, including files in the same batch that have
        // not started, because they share one socket.
        list.forEach {
            if (it.job === job && it.active) { it.state = "cancelled"; it.msg = "已取消" }
        }
        changed(true)
        // The close runs off the caller's thread. The transfer thread's blocked read or write then
        // throws, and it sees cancelled set.
        thread(isDaemon = true) { try { job.socket?.close() } catch (_: Exception) {} }
    }

    fun clearFinished() {
        // Active transfers stay in the list.
        list.removeIf { !it.active }
        saveHist()
        changed(true)
    }

    // ---------- 服务生命周期 ----------

    private fun jobStart() {
        // The count goes up before the pending stop is removed, so the stop runnable cannot see
        // zero while a job is starting.
        jobs.incrementAndGet()
        ui.removeCallbacks(stopRunnable)
        FileService.start()
    }

    private fun jobEnd() {
        // Clamps the counter at zero if ends ever outnumber starts.
        if (jobs.updateAndGet { if (it > 0) it - 1 else 0 } <= 0) {
            // 延迟停止前台服务；期间有新任务开始会取消这次停止。
            ui.postDelayed(stopRunnable, 3000)
        }
    }

    // ---------- 发送 ----------

    private const val MEDIA_DOCS = "com.android.providers.media.documents"
    /**
     * Fallback type for unknown or missing extensions.
     */
    private const val DEFAULT_MIME = "application/octet-stream"

    /** 是否为媒体文档或 MediaStore 的 Uri。 */
    fun isMediaUri(uri: Uri): Boolean =
        uri.authority == "com.android.providers.media.documents" || uri.authority == "media"

    /**
     * Decides whether openOriginal may request the unredacted media file.
     */
    fun hasMediaLocation(): Boolean =
        Link.app.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /** 把媒体 Uri 转成 MediaStore Uri；非媒体来源或无法换算时返回 null。 */
    private fun mediaUriFor(u: Uri): Uri? {
        // A Uri with the "media" authority is already a MediaStore Uri.
        if (u.authority == "media") return u
        if (u.authority != "com.android.providers.media.documents") return null
        try {
            MediaStore.getMediaUri(Link.app, u)?.let { return it }
        } catch (e: Throwable) {
            // 失败时改由 document id 推算。
        }
        // Fallback: parses a document id of the form "type:id". For example, "image:42" gives the
        // Images Uri with id 42. "audio:7" gives null, and a missing colon or non-numeric id also
        // gives null.
        return try {
            val docId = DocumentsContract.getDocumentId(u)
            val colon = docId.indexOf(':')
            if (colon <= 0) return null
            val id = docId.substring(colon + 1).toLong()
            when (docId.substring(0, colon)) {
                "image" -> ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id)
                "video" -> ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)
                else -> null
            }
        } catch (e: Exception) {
            null
        }
    }

    /** 打开要发送的源文件。媒体来源且有媒体位置权限时经 setRequireOriginal 读原始文件，
     *  否则按原 Uri 打开。 */
    private fun openOriginal(u: Uri): Opened? {
        // Returns null only when even the plain Uri cannot be opened.
        val resolver = Link.app.contentResolver
        val isMedia = u.authority == MEDIA_DOCS || u.authority == MediaStore.AUTHORITY
        val mu = if (isMedia) mediaUriFor(u) else null
        // The original is requested only when a MediaStore Uri is known and the location
        // permission is granted; otherwise the plain open below is used.
        if (mu != null && hasMediaLocation()) {
            try {
                resolver.openFileDescriptor(MediaStore.setRequireOriginal(mu), "r")?.let {
                    // Both original and redactable are true, which sendOne reports as having read
                    // the unprocessed file.
                    return Opened(it, original = true, redactable = true, mediaUri = mu)
                }
            } catch (e: Exception) {
                // 失败时退回按原 Uri 打开。
            }
        }
        val pfd = try { resolver.openFileDescriptor(u, "r") } catch (e: Exception) { null }
            ?: return null
        // original is true only for non-media sources. redactable marks media whose content the
        // system may have altered. mediaUri is still passed so the store times can be read.
        return Opened(pfd, original = !isMedia, redactable = isMedia, mediaUri = mu)
    }

    /** 显示名、大小、修改时间。 */
    private class Meta(val name: String, val size: Long, val mtime: Long)

    /** 媒体库中的拍摄时间与修改时间（毫秒，0 = 未知）。 */
    private class StoreTimes(val taken: Long, val modified: Long)

    /**
     * sendOne combines these three fields to choose the note shown to the user.
     */
    class Opened(
        val pfd: ParcelFileDescriptor,
        val original: Boolean,     // 读的是未经系统处理的原始文件
        val redactable: Boolean,   // 媒体来源，内容可能被系统处理过
        val mediaUri: Uri? = null  // 对应的媒体库 Uri
    )

    /**
     * Queries all columns and keeps the defaults for any column that is missing. An empty name, a
     * size of -1 (unknown) and an mtime of 0 (unknown) are the defaults.
     */
    private fun queryMeta(u: Uri): Meta {
        var name = ""; var size = -1L; var mtime = 0L
        try {
            Link.app.contentResolver.query(u, null, null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    if (i >= 0 && !c.isNull(i)) name = c.getString(i)
                    val j = c.getColumnIndex(OpenableColumns.SIZE)
                    if (j >= 0 && !c.isNull(j)) size = c.getLong(j)
                    val k = c.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                    if (k >= 0 && !c.isNull(k)) mtime = c.getLong(k)
                }
            }
        } catch (e: Exception) {
        }
        /**
         * Without a display name, the name comes from the last path segment. For example,
         * "primary:DCIM/a.jpg" gives "a.jpg".
         */
        if (name.isEmpty()) name = (u.lastPathSegment ?: "file").substringAfterLast('/')
        return Meta(name, size, mtime)
    }

    /**
     * DATE_TAKEN is already in milliseconds, while DATE_MODIFIED is in seconds and is multiplied
     * by 1000. No Uri, an empty cursor or any failure gives zeros.
     */
    private fun queryStoreTimes(mu: Uri?): StoreTimes {
        if (mu == null) return StoreTimes(0L, 0L)
        return try {
            Link.app.contentResolver.query(
                mu, arrayOf(MediaStore.MediaColumns.DATE_TAKEN, MediaStore.MediaColumns.DATE_MODIFIED),
                null, null, null
            )?.use { c ->
                if (c.moveToFirst()) StoreTimes(
                    if (c.isNull(0)) 0L else c.getLong(0),
                    if (c.isNull(1)) 0L else c.getLong(1) * 1000L
                ) else null
            } ?: StoreTimes(0L, 0L)
        } catch (e: Exception) {
            StoreTimes(0L, 0L)
        }
    }

    /** 选取要发给对方的修改时间：fd 时间是近 2 分钟内的、又比其他来源晚 2 秒以上时，
     *  改用其他来源中最早的一个。 */
    private fun pickMtime(fdM: Long, docM: Long, storeM: Long): Long {
        // Unknown (zero) times are ignored. If there are no other sources, all() is true and the
        // fd time is returned.
        val others = listOf(docM, storeM).filter { it > 0L }
        if (fdM > 0L) {
            // An fd time older than two minutes is trusted as is.
            if (System.currentTimeMillis() - fdM >= 120000L) return fdM
            if (others.all { fdM - it <= 2000L }) return fdM
        }
        // Example: an fd time 30 s ago and a document time 10 minutes ago differ by more than 2 s,
        // so the document time is sent. If every time is unknown, the result is fdM, which may be
        // 0.
        return others.minOrNull() ?: fdM
    }

    private fun fdMtime(pfd: ParcelFileDescriptor): Long = try {
        val st = Os.fstat(pfd.fileDescriptor)
        // On API 33 and above, the nanosecond part is included at millisecond precision. Below
        // that, only whole seconds are used.
        val ms = if (Build.VERSION.SDK_INT >= 33) {
            st.st_mtim.tv_sec * 1000L + st.st_mtim.tv_nsec / 1000000L
        } else {
            st.st_mtime * 1000L
        }
        // Non-positive results and any failure both map to 0, meaning unknown.
        if (ms > 0L) ms else 0L
    } catch (e: Throwable) {
        0L
    }

    /**
     * Judged only by the file extension, through mimeFor.
     */
    private fun looksLikeMedia(name: String): Boolean {
        val mime = mimeFor(name)
        return mime.startsWith("image/") || mime.startsWith("video/")
    }

    /**
     * 把一组 Uri 发给对方。不阻塞调用方：连接和发送都在后台线程里进行。
     * fromShare 表示文件来自其他应用的分享。
     */
    fun sendFiles(
        host: String, port: Int, pin: String, peerName: String, uris: List<Uri>,
        peerId: String = "", fromShare: Boolean = false
    ) {
        // An empty list creates no records and starts no job.
        if (uris.isEmpty()) return
        val job = XferJob()
        // Queries each Uri on the caller's thread, only for the display name; sendOne queries
        // again for size and time.
        val pairs = uris.map { u ->
            val x = Xfer(true, queryMeta(u).name, peerName)
            x.peerId = peerId; x.shared = fromShare
            u to x
        }
        // 保序：list.add(0) 会让靠前的排在更上面，倒序插入使其保持原选择顺序。
        for (i in pairs.indices.reversed()) { pairs[i].second.job = job; list.add(0, pairs[i].second) }
        // jobStart here is balanced by jobEnd in the finally block. The watchdog lives until
        // job.finished is set.
        changed(true); jobStart(); watchdog(job)
        thread(isDaemon = true, name = "ft-send") {
            var s: Session? = null
            try {
                // 最多尝试连接 4 次，失败后等 4 秒再试
                var last: Exception? = null
                // Up to 4 attempts with a 4 s pause between them. A cancel during a pause takes
                // effect when the pause ends, because no socket exists yet to close.
                for (i in 0 until 4) {
                    if (job.cancelled) break
                    try { s = Session.connect(host, port, pin, "file", Link.name); break } catch (e: Exception) { last = e }
                    if (i < 3 && !job.cancelled) try { Thread.sleep(4000) } catch (_: InterruptedException) {}
                }
                // Rethrows the last connect error, or a generic one when every attempt was skipped
                // by a cancel.
                val sess = s ?: throw (last ?: IOException("连接失败"))
                // No read timeout is set; stalls are detected only by the watchdog during data
                // phases.
                val sk = sess.rawSocket; sk.soTimeout = 0
                try { sk.keepAlive = true } catch (_: Exception) {}
                // Set only after connecting, so an earlier cancel just sets the flag, which the
                // next line checks.
                job.socket = sk
                if (job.cancelled) throw IOException("已取消")
                val input = sess.rawIn; val out = sess.rawOut
                // Files go out in order on this one connection. A file refused through fail() lets
                // the loop continue, but an exception ends the whole batch.
                for ((u, x) in pairs) {
                    if (job.cancelled) break
                    sendOne(input, out, u, x, job)
                }
                if (!job.cancelled) {
                    job.inData = false  // 收尾阶段空闲,不算停滞
                    // END (type 37) tells the receiver's onIncoming loop to stop.
                    out.write(P.newPkt(37, 0, 0L, 0))
                }
            } catch (e: Exception) {
                // Files already finished keep their state; only active ones take the error.
                val msg = if (job.cancelled) "已取消" else explain(e, job)
                pairs.forEach { (_, x) ->
                    if (x.active) { x.state = if (job.cancelled) "cancelled" else "failed"; x.msg = msg }
                }
            } finally {
                // Lets the watchdog loop exit within its next 5 s check.
                job.finished = true
                // 结束时仍在进行的条目一律记为取消
                pairs.forEach { (_, x) -> if (x.active) { x.state = "cancelled"; x.msg = "已取消" } }
                try { s?.rawSocket?.close() } catch (_: Exception) {}
                jobEnd(); changed(true)
            }
        }
    }

    /**
     * Marks the file failed without throwing, so sendFiles moves on to the next file.
     */
    private fun fail(x: Xfer, why: String) { x.state = "failed"; x.msg = why; changed(true) }

    /** 发送单个文件：OFFER → 从对方给的偏移开始发 DATA → DONE → 等对方的 DACK。 */
    private fun sendOne(din: DataInputStream, out: OutputStream, u: Uri, x: Xfer, job: XferJob) {
        val resolver = Link.app.contentResolver
        val meta = queryMeta(u)
        val opened = openOriginal(u)
        // Returns before any OFFER, so the receiver never learns of this file.
        if (opened == null) { fail(x, "无法读取该文件"); return }
        val pfd = opened.pfd
        // 给用户的附加提示：发出的内容是否可能已被系统或分享方处理过
        val note = when {
            opened.redactable && !opened.original && looksLikeMedia(x.name) ->
                "⚠ 未授予「访问照片位置信息」权限，系统可能已抹掉 GPS，请到系统设置给瞬流Pro开启后重发"
            opened.redactable && opened.original ->
                "已读取未经系统处理的原始文件"
            x.shared && looksLikeMedia(x.name) ->
                "⚠ 由其他应用分享而来，内容（含位置/时间）取决于分享方，不保证是原图；要确保无损请用「选择文件并发送…」直接选原文件"
            else -> ""
        }
        // Closing this stream in finally also closes the descriptor.
        val stream = ParcelFileDescriptor.AutoCloseInputStream(pfd)
        try {
            // statSize is negative when the descriptor has no known size; the provider's size
            // column is tried next.
            var size = pfd.statSize; if (size < 0) size = meta.size
            if (size < 0) { fail(x, "无法确定文件大小"); return }
            x.size = size; x.done = 0; x.state = "offering"; x.msg = ""
            changed(true)
            // A fresh id for each send. The receiver therefore keys resume on name, size and
            // mtime, not on this id.
            val fid = P.randomHex(6)
            x.fid = fid; x.uri = u
            // Not in a data phase while waiting for the ANSWER, so a slow decision by the peer is
            // never treated as a stall.
            job.inData = false
            // 修改时间综合 fd、文档提供方和媒体库的时间选取；拍摄时间取自媒体库
            val st = queryStoreTimes(opened.mediaUri)
            val mtime = pickMtime(fdMtime(pfd), meta.mtime, st.modified)
            val offerObj = JSONObject().put("id", fid).put("name", x.name)
                .put("size", size).put("mtime", mtime)
            if (st.taken > 0) offerObj.put("taken", st.taken)
            out.write(P.jsonPkt(32, offerObj))
            val ans = readJson(din, 33)
            // The answer must echo this file's id.
            if (ans.optString("id") != fid) throw IOException("协议错误（编号不符）")
            if (ans.optString("action") != "accept") {
                fail(x, ans.optString("reason", "对方拒绝接收")); return
            }
            val skip = ans.optLong("offset", 0L)
            // The offset must lie in 0..size. An offset equal to size resends nothing, but the
            // whole file is still read and hashed.
            if (skip < 0 || skip > size) throw IOException("协议错误（续传位置无效）")

            val sha = MessageDigest.getInstance("SHA-256")
            // The first 16 bytes are reserved for the frame header, so the header and up to 1 MiB
            // of payload go out in a single write.
            val buf = ByteArray(16 + FT.CHUNK)
            x.state = "sending"
            val head = if (skip > 0) "从 ${human(skip)} 处续传" else ""
            x.msg = listOf(head, note).filter { it.isNotEmpty() }.joinToString(" · ")
            x.lastT = 0L; x.speed = 0.0
            changed(true)
            // 进入数据阶段，开始停滞计时
            job.inData = true
            job.lastAct = android.os.SystemClock.elapsedRealtime()
            var off = 0L
            while (off < size) {
                if (job.cancelled) throw IOException("已取消")
                // Before the skip point, chunks end exactly at skip, so no chunk straddles it.
                // Example with size 3.5 MiB and skip 1.5 MiB: 1 MiB and then 0.5 MiB are only
                // hashed, then 1 MiB at pts 1.5 MiB and 1 MiB at pts 2.5 MiB are sent.
                val n = Math.min(FT.CHUNK.toLong(), (if (off < skip) skip else size) - off).toInt()
                var read = 0
                // Fills exactly n bytes unless end of stream comes first.
                while (read < n) {
                    val r = stream.read(buf, 16 + read, n - read)
                    if (r < 0) break
                    read += r
                }
                if (read < n) throw IOException("读取文件失败：文件在传输过程中被改动或变小")
                sha.update(buf, 16, n)
                if (off >= skip) {  // 续传偏移之前的数据只参与校验，不重发
                    // pts carries the file offset; the receiver requires it to equal its running
                    // byte count.
                    putHeader(buf, 34, n, off)
                    out.write(buf, 0, 16 + n)
                }
                off += n
                x.done = off
                // Also refreshed while hashing the skipped prefix, so a long rehash does not trip
                // the watchdog.
                job.lastAct = android.os.SystemClock.elapsedRealtime()
                progress(x)
            }
            job.inData = false  // 数据已全发完，进入等待校验阶段，不算停滞
            x.state = "verifying"; x.msg = "等待对方校验…"
            changed(true)
            // The digest covers the file from offset 0, matching the receiver's hash of its kept
            // part plus the new data.
            val fileSha = toHex(sha.digest())
            val doneObj = JSONObject().put("id", fid)
                .put("size", size).put("sha256", fileSha)
            out.write(P.jsonPkt(35, doneObj))
            // Blocks until the receiver has flushed and checked the file; inData is false, so this
            // wait has no stall limit.
            val done = readJson(din, 36)
            if (done.optBoolean("ok")) {
                x.state = "done"
                x.msg = "已完成 · SHA-256 校验一致" + (if (note.isNotEmpty()) " · $note" else "")
                // Persists the record now so it survives even if the rest of the batch fails.
                FileXfer.saveHist()
            } else {
                x.state = "failed"
                x.msg = done.optString("reason", "对方校验失败")
            }
            changed(true)
        } finally {
            // Closing the stream also releases the descriptor, on every exit path.
            try { stream.close() } catch (e: Exception) {}
        }
    }

    /**
     * Measures primary external storage. A failure returns Long.MAX_VALUE, which lets the space
     * check in recvOne pass.
     */
    private fun freeBytes(): Long = try {
        val p = android.os.Environment.getExternalStorageDirectory()
        android.os.StatFs(p.absolutePath).availableBytes
    } catch (e: Exception) { Long.MAX_VALUE }

    /** 文件名清理：控制字符和路径/保留字符替换为 '_'；超过 200 字节（UTF-8）时
     *  截短主名并保留扩展名。 */
    private fun safeName(raw: String): String {
        // Example: "a/b:c.txt" becomes "a_b_c.txt", and " ..." trims to an empty string, which
        // then becomes "file".
        val sb = StringBuilder()
        for (ch in raw) {
            sb.append(when {
                ch.code < 0x20 || ch.code == 0x7f -> '_'
                ch in "\\/:*?\"<>|" -> '_'
                else -> ch
            })
        }
        var n = sb.toString().trim().trimEnd('.', ' ')
        if (n.isEmpty()) n = "file"
        // The extension is kept only if the dot is not the first character and the extension is at
        // most 16 characters including the dot. The base then loses one character at a time until
        // base plus extension fit in 200 UTF-8 bytes. For example, a 300-character ASCII base with
        // ".jpg" is cut to 196 characters.
        if (n.toByteArray(Charsets.UTF_8).size > 200) {
            val dot = n.lastIndexOf('.')
            val ext = if (dot > 0 && n.length - dot <= 16) n.substring(dot) else ""
            var base = if (ext.isNotEmpty()) n.substring(0, dot) else n
            val extBytes = ext.toByteArray(Charsets.UTF_8).size
            while (base.isNotEmpty() && base.toByteArray(Charsets.UTF_8).size + extBytes > 200)
                base = base.dropLast(1)
            // Drops a high surrogate left without its partner by the trimming.
            if (base.isNotEmpty() && base.last().isHighSurrogate()) base = base.dropLast(1)
            n = (if (base.isNotEmpty()) base else "file") + ext
        }
        return n
    }

    /**
     * Only the last extension counts, lowercased. For example, "a.TAR.GZ" looks up "gz". A name
     * with no dot, or ending in a dot, gets the default type.
     */
    private fun mimeFor(name: String): String {
        val dot = name.lastIndexOf('.')
        if (dot < 0 || dot == name.length - 1) return DEFAULT_MIME
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(name.substring(dot + 1).lowercase()) ?: DEFAULT_MIME
    }

    /** 查询 content uri 的实际显示名。 */
    private fun queryName(u: Uri): String? = try {
        Link.app.contentResolver.query(u, arrayOf(OpenableColumns.DISPLAY_NAME),
            null, null, null)?.use { c ->
            if (c.moveToFirst() && !c.isNull(0)) c.getString(0) else null
        }
    } catch (e: Exception) { null }

    /** 删除部分文件并清掉对应的续传记录。 */
    private fun discard(u: Uri, prefKey: String) {
        // Removes the file first, then the resume key, so no key is left pointing at a deleted
        // file.
        deleteUri(u)
        Link.prefs.edit().remove(prefKey).apply()
    }

    private fun openWriter(u: Uri, skip: Long): FileOutputStream {
        // "rwt" truncates for a fresh file. "rw" keeps the existing bytes for a resume, and the
        // caller must position the channel at skip.
        val pfd = Link.app.contentResolver.openFileDescriptor(u, if (skip > 0) "rw" else "rwt")
            ?: throw IOException("无法写入")
        return ParcelFileDescriptor.AutoCloseOutputStream(pfd)
    }

    // ---------- 接收 ----------

    /** 接收端用户选定的保存树（空 = 默认「下载」下的应用文件夹 DEFAULT_DIR） */
    fun recvTree(): Uri? = Link.prefs.getString("recv_tree", null)?.let {
        try { Uri.parse(it) } catch (e: Exception) { null }
    }

    /** 接收端保存位置的展示名：「内部存储/Movies/共享」 */
    fun recvLabel(): String {
        // Example: the tree id "primary:Movies/Shared" gives the internal-storage label followed
        // by "/Movies/Shared". "1234-ABCD:Music" gives "1234-ABCD/Music". An id without a colon
        // shows only the volume.
        val t = recvTree() ?: return "下载/$DEFAULT_DIR"
        return try {
            val d = DocumentsContract.getTreeDocumentId(t)
            val c = d.indexOf(':')
            val vol = if (c > 0) d.substring(0, c) else d
            val path = if (c >= 0) d.substring(c + 1) else ""
            (if (vol == "primary") "内部存储" else vol) +
                if (path.isNotEmpty()) "/$path" else ""
        } catch (e: Exception) { "自定义文件夹" }
    }

    /**
     * Creates the file at the root of the chosen tree; any failure yields null, which recvOne
     * turns into a refusal.
     */
    private fun createInTree(tree: Uri, name: String): Uri? = try {
        val parent = DocumentsContract.buildDocumentUriUsingTree(
            tree, DocumentsContract.getTreeDocumentId(tree)
        )
        DocumentsContract.createDocument(
            Link.app.contentResolver, parent, mimeFor(name), name
        )
    } catch (e: Exception) { null }

    /**
     * Any failure counts as not a document Uri, so MediaStore handling is used.
     */
    private fun isDoc(u: Uri): Boolean = try {
        android.provider.DocumentsContract.isDocumentUri(Link.app, u)
    } catch (e: Exception) { false }

    /**
     * Document Uris are deleted through DocumentsContract and others through the resolver; errors
     * are ignored.
     */
    private fun deleteUri(u: Uri) {
        try {
            if (isDoc(u)) android.provider.DocumentsContract.deleteDocument(
                Link.app.contentResolver, u
            ) else Link.app.contentResolver.delete(u, null, null)
        } catch (e: Exception) {}
    }

    /**
     * A channel write may take only part of the buffer, so this loops until everything is written.
     */
    private fun writeFully(ch: FileChannel, b: ByteArray) {
        val bb = java.nio.ByteBuffer.wrap(b)
        while (bb.hasRemaining()) ch.write(bb)
    }

    /** 尽力还原修改时间：先按文件路径设置，再经 /proc/self/fd 设置，非文档 Uri 再更新
     *  媒体库的 date_modified。返回文件本身的时间是否设置成功。 */
    private fun applyMtime(u: Uri, mtime: Long): Boolean {
        // A missing or non-positive time counts as nothing to restore, so no warning is shown.
        if (mtime <= 0) return true
        val resolver = Link.app.contentResolver
        // ① 能拿到真实路径时直接设置
        var touched = false
        var path: String? = null
        try {
            // A path is derived only for primary external-storage documents. For example,
            // "primary:Download/x.bin" becomes the storage root plus "/Download/x.bin". Other Uris
            // use the DATA column.
            if (isDoc(u)) {
                val docId = DocumentsContract.getDocumentId(u)
                val c = docId.indexOf(':')
                if (u.authority == "com.android.externalstorage.documents" && c > 0
                    && docId.substring(0, c) == "primary")
                    path = android.os.Environment.getExternalStorageDirectory()
                        .absolutePath + "/" + docId.substring(c + 1)
            } else {
                resolver.query(u, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)
                    ?.use { c -> if (c.moveToFirst() && !c.isNull(0)) path = c.getString(0) }
            }
        } catch (e: Exception) {}
        if (path != null) {
            try { if (java.io.File(path).setLastModified(mtime)) touched = true } catch (e: Exception) {}
        }
        // ② 经 /proc/self/fd/N 对打开的 fd 设置
        if (!touched) try {
            resolver.openFileDescriptor(u, "rw")?.use {
                if (java.io.File("/proc/self/fd/" + it.fd).setLastModified(mtime)) touched = true
            }
        } catch (e: Throwable) {}
        // ③ 媒体库的 date_modified（秒）
        if (!isDoc(u)) try {
            resolver.update(u, ContentValues()
                .apply { put(MediaStore.MediaColumns.DATE_MODIFIED, mtime / 1000L) }, null, null)
        } catch (e: Exception) {}
        return touched
    }

    /** 还原媒体库中的拍摄时间（毫秒）；文档 Uri 跳过，当前值相差不超过 1 秒时不写。 */
    private fun applyTaken(u: Uri, taken: Long) {
        // Example: a stored value 800 ms off counts as already correct and is not rewritten.
        if (taken <= 0 || isDoc(u)) return
        val resolver = Link.app.contentResolver
        try {
            val cur = resolver.query(u, arrayOf(MediaStore.Images.Media.DATE_TAKEN),
                null, null, null)?.use { c ->
                if (c.moveToFirst() && !c.isNull(0)) c.getLong(0) else 0L
            } ?: 0L
            if (Math.abs(cur - taken) <= 1000) return   // 已一致
            resolver.update(u, ContentValues().apply {
                put(MediaStore.Images.Media.DATE_TAKEN, taken)
            }, null, null)
        } catch (e: Exception) {}
    }

    /** 处理一条文件连接：逐个接收 OFFER，直到收到结束帧或出错。 */
    fun onIncoming(se: Session) {
        // Blocks the calling thread until the connection ends. The socket is stored before the
        // watchdog starts, so a stall can close it.
        val job = XferJob(); job.socket = se.rawSocket
        jobStart(); watchdog(job)  // 启动停滞守卫线程
        try { se.rawSocket.keepAlive = true } catch (e: Exception) {}
        val input = se.rawIn; val out = se.rawOut
        try {
            while (true) {
                // Idle time between files, including the wait for the next OFFER, is never counted
                // as a stall.
                job.inData = false
                val frame = readFrame(input)
                if (frame.type == 37) break   // 对方已发完
                if (frame.type != 32) throw IOException(
                    "协议错误（期待 OFFER，收到 ${frame.type}）")
                val offer = JSONObject(String(frame.body, Charsets.UTF_8))
                // The raw offered name is shown until recvOne replaces it with the cleaned one.
                val x = newXfer(false, offer.optString("name", "file"), se.peerName, job)
                x.peerId = se.peerId
                try {
                    recvOne(input, out, offer, x, job)
                } catch (e: Exception) {
                    // When a partial file was kept and has data, the message adds a hint that
                    // resending the same file will resume.
                    if (x.active) {
                        x.state = if (job.cancelled) "cancelled" else "failed"
                        x.msg = if (!job.cancelled) explain(e, job) +
                            (if (x.keepPart && x.done > 0L)
                                "；已保留 ${human(x.done)}，重新发送同一个文件会自动续传" else "")
                        else "已取消"
                        changed(true)
                    }
                    // Any error inside recvOne ends the connection. A refusal, by contrast,
                    // returns normally and the loop waits for the next OFFER.
                    throw e
                }
            }
        } catch (e: Exception) {
            // 出错即结束这条连接。
        } finally {
            // Stops the watchdog and releases the service hold, whatever way the loop ended.
            job.finished = true
            try { se.rawSocket.close() } catch (_: Exception) {}
            jobEnd(); changed(true)
        }
    }

    /**
     * 接收单个文件。每次发送的 fid 都不同，所以续传以 (文件名,大小,修改时间) 的指纹为键。
     */
    private fun recvOne(din: DataInputStream, out: OutputStream, offer: JSONObject, x: Xfer, job: XferJob) {
        val resolver = Link.app.contentResolver
        val prefs = Link.prefs
        val fid = offer.optString("id"); x.fid = fid
        val size = offer.optLong("size", -1L)
        val mtime = offer.optLong("mtime", 0L)
        val taken = offer.optLong("taken", 0L)
        x.name = safeName(offer.optString("name", "file"))
        // A size of 0 is accepted; only a negative or missing size is refused below.
        x.size = if (size > 0) size else 0; x.state = "offering"
        changed(true)
        // Sends a reject ANSWER, so the sender's sendOne fails this file and can continue with the
        // next.
        if (size < 0) { recvRefuse(x, fid, out, "文件大小无效"); return }

        // Key is the first 10 hex characters of SHA-1 over the cleaned name, size and mtime. The
        // same file sent again on a new connection maps to the same key; a changed mtime starts a
        // new file.
        val fp = sha1Hex("${x.name}|$size|$mtime").substring(0, 10)
        val prefKey = "ft_part_$fp"
        // 已有部分文件?先验其大小/可开
        var partUri: Uri? = null
        var skip = 0L
        // The stored part's current length is the resume offset. A part longer than size is
        // deleted. If the part cannot be opened, the key is dropped and the transfer starts from
        // 0.
        prefs.getString(prefKey, null)?.let {
            try {
                val u = Uri.parse(it)
                val pfd = resolver.openFileDescriptor(u, "r")
                if (pfd != null) {
                    pfd.use { p -> skip = p.statSize }
                    if (skip !in 0..size) { deleteUri(u); skip = 0 } else partUri = u
                }
            } catch (e: Exception) { skip = 0 }
            if (partUri == null) prefs.edit().remove(prefKey).apply()
        }
        // 空间预检（续传只收剩余部分，另留 32MB 余量）
        val need = size - skip
        val free = freeBytes()
        if (need + 32 * 1024 * 1024 > free) {
            recvRefuse(x, fid, out, "手机存储空间不足（还需要 ${human(need)}，可用 ${human(free)}）")
            return
        }
        // Without a chosen tree, a Downloads row is inserted with IS_PENDING set, which hides it
        // until it is cleared after the check. The Uri is saved under the key at once, so an
        // interrupted receive can resume.
        if (partUri == null) {
            val tree = recvTree()
            val newUri = if (tree != null) createInTree(tree, x.name) else {
                val cv = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, x.name)
                    put(MediaStore.MediaColumns.MIME_TYPE, mimeFor(x.name))
                    put(MediaStore.MediaColumns.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_DOWNLOADS + "/$DEFAULT_DIR")
                    put(MediaStore.MediaColumns.IS_PENDING, 1)
                }
                try { resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv) }
                catch (e: Exception) { null }
            }
            if (newUri == null) { recvRefuse(x, fid, out, "手机无法创建接收文件"); return }
            partUri = newUri
            prefs.edit().putString(prefKey, newUri.toString()).apply()
        }
        val pUri = partUri!!
        // 先把已收到的部分算进 SHA-256
        val sha = MessageDigest.getInstance("SHA-256")
        // The kept bytes must be hashed again, because the sender's DONE hash covers the whole
        // file from offset 0.
        if (skip > 0) {
            x.state = "verifying"; x.done = skip
            x.msg = "正在校验已收到的 ${human(skip)}…"; changed(true)
            try {
                val pfd = resolver.openFileDescriptor(pUri, "r")
                    ?: throw IOException("无法读取已收到的部分")
                ParcelFileDescriptor.AutoCloseInputStream(pfd).use { ins ->
                    val cbuf = ByteArray(1048576); var left = skip
                    while (left > 0) {
                        if (job.cancelled) throw IOException("已取消")
                        val r = ins.read(cbuf, 0, Math.min(cbuf.size.toLong(), left).toInt())
                        if (r < 0) throw IOException("已收到的部分比预期短")
                        sha.update(cbuf, 0, r); left -= r
                    }
                }
            } catch (e: Exception) {
                if (job.cancelled) throw e  // 取消：保留部分文件，直接抛出
                // A part that cannot be reread is deleted along with its key, and the offer is
                // refused.
                discard(pUri, prefKey)
                recvRefuse(x, fid, out, "读取临时文件失败，已清除，请重新发送：${e.message}")
                return
            }
        }
        // 打开写入器（续传时保留已有内容），并告诉发送方从 skip 继续
        val sink = try { openWriter(pUri, skip) } catch (e: Exception) {
            discard(pUri, prefKey); recvRefuse(x, fid, out, "手机无法写入文件：${e.message}"); return
        }
        // From here on, an error leaves the part for a later resume unless the transfer is
        // cancelled.
        x.keepPart = true
        x.lastT = 0L; x.speed = 0.0
        x.done = skip; x.state = "receiving"
        x.msg = if (skip > 0) "从 ${human(skip)} 处续传" else ""
        changed(true)
        // Accept is sent only once the writer is ready; the sender then starts at offset skip.
        try {
            recvAnswer(fid, out, true, skip, "")
        } catch (e: Exception) {
            try { sink.close() } catch (_: Exception) {}
            if (job.cancelled) { discard(pUri, prefKey); x.keepPart = false }
            throw e
        }

        // 收数据：边写边算 SHA-256
        job.inData = true
        job.lastAct = android.os.SystemClock.elapsedRealtime()
        val ch = sink.channel
        val final: JSONObject
        var got = skip
        try {
            // "rw" mode does not move the position, so the channel is placed at the end of the
            // kept data.
            ch.position(skip)
            var frame = readFrame(din)
            job.lastAct = android.os.SystemClock.elapsedRealtime()
            while (frame.type == 34) {
                // Frames must arrive contiguously; a gap or repeat aborts the receive.
                if (frame.pts != got) throw IOException("数据错位（偏移 ${frame.pts}，应为 $got）")
                // Example: size 10, 8 bytes received and a 4-byte frame gives 12, which is over 10
                // and rejected.
                if (frame.body.size + got > size) throw IOException("收到的数据超过声明的文件大小")
                sha.update(frame.body)
                writeFully(ch, frame.body)
                got += frame.body.size; x.done = got; progress(x)
                frame = readFrame(din)
                job.lastAct = android.os.SystemClock.elapsedRealtime()
            }
            // After the data frames, only DONE is accepted.
            if (frame.type != 35) throw IOException(
                "协议错误（数据阶段收到类型 ${frame.type}）")
            final = JSONObject(String(frame.body, Charsets.UTF_8))
            job.inData = false  // 全收完，进入校验阶段，不算停滞
            x.state = "verifying"; x.msg = "正在校验…"; changed(true)
        } catch (e: Exception) {
            try { sink.close() } catch (_: Exception) {}
            // 取消：丢弃部分。网络断：留部分(续传逻辑)。
            if (job.cancelled) { discard(pUri, prefKey); x.keepPart = false }
            throw e
        }
        // 落盘并校验
        try { ch.force(true) } catch (e: Exception) {}
        try { sink.close() } catch (e: Exception) {}
        val gotHex = toHex(sha.digest())
        val wantHex = final.optString("sha256").lowercase()
        // All three must hold: bytes received, the size declared in DONE, and the lowercased
        // SHA-256.
        val ok = got == size && final.optLong("size", -1L) == size && wantHex == gotHex
        if (ok) {
            // Any exception while finishing (mtime, clearing IS_PENDING for MediaStore rows,
            // reading the final name) sends a failed DACK and returns.
            val saved = try {
                applyMtime(pUri, mtime)
                if (!isDoc(pUri)) resolver.update(pUri, ContentValues().apply {
                    put(MediaStore.MediaColumns.IS_PENDING, 0)
                }, null, null)
                queryName(pUri)
            } catch (e: Exception) {
                val why = "接收方无法保存文件：${e.message}"
                x.state = "failed"; x.msg = why; changed(true)
                out.write(P.jsonPkt(36,
                    JSONObject().put("id", fid).put("ok", false).put("reason", why).put("sha256", gotHex)))
                return
            }
            val mtimeOk = applyMtime(pUri, mtime)  // IS_PENDING 清除后再设一次
            applyTaken(pUri, taken)
            prefs.edit().remove(prefKey).apply()
            x.keepPart = false
            x.saved = saved ?: x.name
            x.uri = pUri
            // Compares the stored name with the raw offered name, so both cleaning by safeName and
            // renaming by the provider are reported.
            val renamed = if (x.saved != (offer.optString("name", "file"))) {
                " · 文件名已由「${offer.optString("name", "file")}」改为「${x.saved}」（原名含手机系统不允许的字符或已重名）"
            } else ""
            x.state = "done"
            x.msg = "已完成 · SHA-256 校验一致" +
                " · 已保存到「${recvLabel()}」：${x.saved}$renamed" +
                (if (mtimeOk) "" else " · ⚠ 系统不允许还原该位置文件的修改时间（文件内容、内嵌的拍摄时间和位置不受影响）")
            // The record is saved before the DACK, so it is persisted even if the sender has
            // already gone.
            saveHist(); changed(true)
            // 回 DACK 成功 + 本端 SHA
            out.write(P.jsonPkt(36,
                JSONObject().put("id", fid).put("ok", true).put("sha256", gotHex)))
            return
        }
        // 校验失败：丢弃 partial，下次完整重传
        discard(pUri, prefKey); x.keepPart = false
        val why = when {
            got != size -> "收到的字节数（$got）与文件大小（$size）不符"
            else -> "SHA-256 校验不一致，文件可能在传输中损坏，已丢弃，请重新发送"
        }
        x.state = "failed"; x.msg = why; changed(true)
        out.write(P.jsonPkt(36,
            JSONObject().put("id", fid).put("ok", false).put("reason", why).put("sha256", gotHex)))
    }

    /** 数据阶段允许的最长无进展时间（毫秒）。 */
    private const val IDLE_MS = 120000L

    /** 停滞守卫：数据阶段超过 [IDLE_MS] 没有进展时关闭 socket，打断阻塞读写。 */
    private fun watchdog(job: XferJob) {
        // Checks every 5 s, so a stall is caught between 120 and about 125 s after the last
        // activity.
        thread(isDaemon = true, name = "ft-wd") {
            while (!job.finished) {
                try { Thread.sleep(5000L) } catch (_: InterruptedException) {}
                if (job.inData && android.os.SystemClock.elapsedRealtime() - job.lastAct > IDLE_MS) {
                    // Set before closing, so explain reports a stall instead of a plain
                    // interruption.
                    job.timedOut = true
                    try { job.socket?.close() } catch (_: Exception) {}
                }
            }
        }
    }

    /** 把传输异常转成给用户看的说明。 */
    private fun explain(e: Exception, job: XferJob): String {
        // A timeout takes priority, because the closed socket would otherwise look like a network
        // break.
        if (job.timedOut) return "传输停滞超过 120 秒，已中止"
        val m = e.message.orEmpty()
        // Socket and end-of-stream errors, and messages mentioning reset, broken pipe or closed,
        // all map to one interruption message; others show their own message.
        if (e is SocketException || e is java.io.EOFException ||
            m.contains("reset", true) || m.contains("Broken pipe", true) ||
            m.contains("closed", true))
            return "连接中断（对方取消，或网络断开）"
        return m.ifEmpty { "连接中断" }
    }

    /**
     * Lowercase, two digits per byte. The mask avoids sign extension, so byte -1 gives "ff".
     */
    private fun toHex(b: ByteArray): String {
        val sb = StringBuilder()
        for (v in b) sb.append(String.format("%02x", v.toInt() and 0xff))
        return sb.toString()
    }

    /**
     * Used only to build the resume key in recvOne.
     */
    private fun sha1Hex(s: String): String =
        toHex(MessageDigest.getInstance("SHA-1").digest(s.toByteArray(Charsets.UTF_8)))

    /** 16 字节帧头：[0] 类型，[4..8) 长度，[8..16) pts。 */
    private fun putHeader(b: ByteArray, type: Int, len: Int, pts: Long) {
        // Absolute puts in ByteBuffer's default big-endian order. Bytes 1 to 3 are left as they
        // are in the buffer.
        val bb = ByteBuffer.wrap(b)
        bb.put(0, type.toByte())
        bb.putInt(4, len)
        bb.putLong(8, pts)
    }

    /**
     * Reads the 16-byte header written by putHeader's layout. readFully throws EOFException on a
     * closed stream, which explain reports as an interruption.
     */
    private fun readFrame(din: DataInputStream): FFrame {
        val head = ByteArray(16)
        din.readFully(head)
        val bb = ByteBuffer.wrap(head)
        val type = head[0].toInt() and 0xff
        val len = bb.getInt(4)
        val pts = bb.getLong(8)
        // 数据帧最多 4MB，其他帧最多 1MB
        if (len < 0 || len > (if (type == 34) FT.MAX_DATA else FT.MAX_JSON)) throw IOException("收到非法数据")
        val body = ByteArray(len)
        din.readFully(body)
        return FFrame(type, pts, body)
    }

    /**
     * Any frame type other than the expected one is a protocol error.
     */
    private fun readJson(din: DataInputStream, expect: Int): JSONObject {
        val f = readFrame(din)
        if (f.type != expect) throw IOException("协议错误（收到类型 ${f.type}）")
        return JSONObject(String(f.body, Charsets.UTF_8))
    }

    /**
     * A reject always carries offset 0.
     */
    private fun recvAnswer(fid: String, out: OutputStream, accept: Boolean, offset: Long, reason: String) {
        val o = JSONObject().put("id", fid)
            .put("action", if (accept) "accept" else "reject")
            .put("offset", offset).put("reason", reason)
        out.write(P.jsonPkt(33, o))
    }

    /**
     * Marks the file failed and sends a reject, then returns normally, so the connection stays
     * open for further offers.
     */
    private fun recvRefuse(x: Xfer, fid: String, out: OutputStream, reason: String) {
        x.state = "failed"; x.msg = reason; changed(true)
        recvAnswer(fid, out, false, 0L, reason)
    }
}
