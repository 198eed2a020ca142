/*
 * Runs direct downloads as a process-wide object that keeps every task in one StateFlow list for
 * pages to observe. enqueue puts a new task at the front of that list, starts DownloadService and
 * launches a coroutine. The coroutine waits for one of two semaphore permits before runTask
 * downloads to a cache file, saves it through Storage and marks the task done. Each step changes
 * the task through patch, and the jobs map lets cancel reach a running coroutine. Completed tasks
 * are written to Prefs as JSON and read back when the object initialises.
 */
package com.telvonex.app.tools.video.download

import android.content.Context
import com.telvonex.app.core.Kind
import com.telvonex.app.core.Option
import com.telvonex.app.core.Prefs
import com.telvonex.app.core.Storage
import com.telvonex.app.core.Txt
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 直接下载,进程级单例 + 并发闸门(同时最多 2 个任务)。
 * 入队即启动 [DownloadService];完成后经 [Storage.save] 保存,
 * 进度/状态经 [tasks] StateFlow 供页面观察。
 */
object DownloadCenter {

    /**
     * Set by enqueue before it launches anything, so runTask can read it.
     */
    private var appCtx: Context? = null
    /**
     * SupervisorJob keeps one failing task from cancelling the others, and the IO dispatcher suits
     * blocking file and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * At most two runTask bodies run at once, and further jobs suspend inside withPermit until a
     * permit frees.
     */
    internal val gate = Semaphore(2)
    /**
     * Keyed by task id, and an entry is dropped when its job completes.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val counter = AtomicInteger(0)
    /**
     * Starts from the persisted completed records only.
     */
    private val _tasks = MutableStateFlow(loadDone())
    val tasks: StateFlow<List<DlTask>> = _tasks.asStateFlow()

    /**
     * Atomic read-modify-write, where an unknown id leaves the list unchanged; update may call f
     * more than once under contention.
     */
    private fun patch(id: String, f: (DlTask) -> DlTask) =
        _tasks.update { list -> list.map { if (it.id == id) f(it) else it } }

    fun enqueue(ctx: Context, platform: String, title: String, opt: Option) {
        appCtx = ctx.applicationContext
        // The counter keeps ids distinct when two enqueues share a millisecond, giving ids such as
        // z<millis>_3.
        val id = "z${System.currentTimeMillis()}_${counter.incrementAndGet()}"
        _tasks.update {
            listOf(DlTask(id, title, opt.label, opt.kind, platform = platform,
                opt = opt)) + it
        }
        DownloadService.start(ctx.applicationContext)
        val job = scope.launch {
            gate.withPermit { runTask(id, title, opt) }
        }
        jobs[id] = job
        job.invokeOnCompletion { jobs.remove(id) }
    }

    fun cancel(id: String) {
        jobs[id]?.cancel()
        // Only QUEUED or RUNNING become CANCELED, while DONE and FAILED keep their state.
        patch(id) { if (it.state == DlState.QUEUED || it.state == DlState.RUNNING)
            it.copy(state = DlState.CANCELED, message = "已取消") else it }
    }

    fun remove(id: String) {
        cancel(id)
        _tasks.update { it.filterNot { t -> t.id == id } }
        // Persisting here also drops a removed DONE record from Prefs.
        persist()
    }

    fun retry(ctx: Context, task: DlTask) {
        appCtx = ctx.applicationContext
        // Without an opt there is nothing to re-run, so retry returns.
        val opt = task.opt ?: return
        remove(task.id)
        enqueue(ctx, task.platform, task.title, opt)
    }

    // ---------- 执行 ----------

    private fun buildName(title: String, opt: Option, ext: String): String {
        // For example, title Cat with image index 2 and ext jpg gives Cat_2.jpg, and index 0 adds
        // no suffix.
        val suffix = if (opt.kind == Kind.IMAGE && opt.index > 0) "_${opt.index}" else ""
        return "${Txt.fileSafe(title, 60)}$suffix.$ext"
    }

    private suspend fun direct(id: String, url: String, headers: Map<String, String>,
                               dest: File, kind: Kind): Pair<File, String> {
        val r = DirectDownloader.download(url, headers, dest, kind) { d, t ->
            val p = if (t > 0) d / t.toFloat() else -1f
            val msg = "下载中 ${Txt.fmtSize(d)}${if (t > 0) " / ${Txt.fmtSize(t)}" else ""}"
            patch(id) { it.copy(progress = p, message = msg) }
        }
        return r.file to r.ext
    }

    private suspend fun runTask(id: String, title: String, opt: Option) {
        val ctx = appCtx ?: return
        // A progress of -1 marks the progress as indeterminate.
        patch(id) { it.copy(state = DlState.RUNNING, progress = -1f, message = "准备中…") }
        val dir = File(ctx.cacheDir, "dl").apply { mkdirs() }
        try {
            // Data goes to <id>.tmp under cacheDir/dl, and the returned extension decides both the
            // mime type and the file name.
            val (file, ext) = direct(id, opt.url, opt.headers, File(dir, "$id.tmp"), opt.kind)

            // 保存到相册,文件名用标题
            patch(id) { it.copy(progress = 1f, message = "保存到相册…") }
            val mime = Storage.mimeOf(ext, opt.kind)
            val name = buildName(title, opt, ext)
            val uri = Storage.save(ctx, file, name, mime, opt.kind)
            file.delete()   // 临时文件用完即删
            patch(id) { it.copy(state = DlState.DONE, progress = 1f,
                message = "已保存到 ${Storage.folderLabel(opt.kind)}",
                uri = uri.toString(), mime = mime) }
            // Only a successful download persists.
            persist()
        } catch (ce: CancellationException) {
            // Rethrowing lets the coroutine finish as cancelled after the temp files are cleaned.
            patch(id) { it.copy(state = DlState.CANCELED, message = "已取消") }
            cleanup(dir, id); throw ce
        } catch (t: Throwable) {
            // Other errors are shown and not rethrown, so the shared scope carries on.
            patch(id) { it.copy(state = DlState.FAILED, progress = -1f,
                message = t.message ?: t.toString()) }
            cleanup(dir, id)
        }
    }

    private fun cleanup(dir: File, id: String) {
        // Deletes every file in dir whose name starts with the id, and does nothing if listFiles
        // returns null.
        dir.listFiles { f -> f.name.startsWith(id) }?.forEach { it.delete() }
    }

    // ---------- 持久化已完成记录,冷启动时由 loadDone 读回 ----------

    private fun persist() {
        val arr = JSONArray()
        // Keeps only DONE tasks with a uri, at most 60 in list order, which is newest first.
        _tasks.value.filter { it.state == DlState.DONE && it.uri != null }.take(60).forEach { t ->
            arr.put(JSONObject().apply {
                put("id", t.id); put("title", t.title); put("label", t.label)
                put("kind", t.kind.name); put("uri", t.uri); put("mime", t.mime)
                put("msg", t.message)
            })
        }
        Prefs.doneTasks = arr.toString()
    }

    private fun loadDone(): List<DlTask> {
        val out = ArrayList<DlTask>()
        try {
            // Malformed JSON throws, and the catch returns whatever was parsed so far.
            val arr = JSONArray(Prefs.doneTasks)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                out.add(DlTask(
                    id = o.optString("id"), title = o.optString("title"),
                    label = o.optString("label"),
                    kind = try { Kind.valueOf(o.optString("kind")) } catch (_: Exception) { Kind.VIDEO },
                    state = DlState.DONE, progress = 1f,
                    message = o.optString("msg"),
                    uri = o.optString("uri"), mime = o.optString("mime")))
            }
        } catch (_: Exception) {}
        return out
    }
}
