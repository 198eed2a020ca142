/*
 * The download list, opened from the browser's menu and from DownloadService's notification. While
 * shown it redraws DownloadCenter.snapshot() twice a second (after DownloadCenter.refresh), and
 * samples each running task's bytes to show its speed. Rows offer cancel for active tasks, retry for
 * failed ones, removal with or without the file, and open a finished file in another app with a
 * read grant.
 */
package com.zalvoza.app.browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.Formatter
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.Toast
import com.zalvoza.app.browser.DownloadCenter.DONE
import com.zalvoza.app.browser.DownloadCenter.FAILED
import com.zalvoza.app.browser.DownloadCenter.QUEUED
import com.zalvoza.app.browser.DownloadCenter.RUNNING

class DownloadsActivity : Activity() {
    private lateinit var list: LinearLayout
    private val handler = Handler(Looper.getMainLooper())
    /** Tasks whose remove actions are unfolded. */
    private val unfolded = HashSet<String>()
    /** True while a finger is on the screen. */
    private var touching = false
    /** Ids and states of the tasks shown by the last redraw. */
    private var drawn: List<Any>? = null
    /**
     * Runs on the main looper, so render can rebuild views directly: it pulls fresh state with
     * refresh, redraws only when no finger is down and changed says so, then reposts itself every
     * 500 ms until onPause removes it. Skipping redraws during a touch matters because render
     * removes every row, which would detach the view being pressed.
     */
    private val tick = object : Runnable {
        override fun run() { DownloadCenter.refresh(); if (!touching && changed()) render(); handler.postDelayed(this, 500) }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only UP and CANCEL clear the flag; DOWN, MOVE and extra-pointer events all count as
        // touching.
        touching = ev.actionMasked != MotionEvent.ACTION_UP && ev.actionMasked != MotionEvent.ACTION_CANCEL
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Any queued or running task forces true, so progress and speed refresh every tick. Otherwise
     * the id and status pairs are compared with the last redraw in order: two finished tasks
     * unchanged give false, while a removal, reorder or status change gives true. drawn starts
     * null, so the first tick always renders.
     */
    private fun changed(): Boolean {
        val all = DownloadCenter.snapshot()
        return all.any { it.status == QUEUED || it.status == RUNNING } || all.map { it.id to it.status } != drawn
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // DownloadCenter.init comes before any snapshot, since the first tick reads it right after
        // onResume.
        DownloadCenter.init(this)
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(8), 0, dp(8), dp(16)) }
        val bar = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(16), dp(12), dp(8), dp(8))
            addView(Glyph(context, Glyph.DOWNLOAD, Ui.PRIMARY), LinearLayout.LayoutParams(dp(24), dp(24)))
            addView(label("下载", 18, Ui.TEXT).apply { setPadding(dp(12), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
            // Renders at once instead of waiting up to half a second for the next tick.
            addView(chip("清除已完成") { DownloadCenter.clearFinished(); render() })
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setBackgroundColor(Ui.BG)
            // A zero height with weight 1 lets the scrolling list fill whatever the bar leaves.
            addView(bar); addView(ScrollView(context).apply { addView(list) }, LinearLayout.LayoutParams(-1, 0, 1f))
        })
    }

    /**
     * Each resume posts one tick and each pause removes it, so nothing redraws while the screen is
     * hidden.
     */
    override fun onResume() { super.onResume(); handler.post(tick) }
    override fun onPause() { handler.removeCallbacks(tick); super.onPause() }

    /**
     * Builds every row from scratch. drawn is set from the same snapshot the rows use, so changed
     * compares against exactly what is shown.
     */
    private fun render() {
        list.removeAllViews()
        val all = DownloadCenter.snapshot()
        drawn = all.map { it.id to it.status }
        if (all.isEmpty()) list.addView(label("暂无下载", 14, Ui.SUB).apply { gravity = Gravity.CENTER; setPadding(0, dp(48), 0, 0) })
        // One timestamp for the whole pass, so every running row measures speed against the same
        // clock.
        val now = SystemClock.elapsedRealtime()
        for (t in all) list.addView(item(t, now))
    }

    private fun item(t: DownloadCenter.Task, now: Long): View {
        if (t.status == RUNNING) {
            // Bytes per second since the previous redraw.
            if (t.lastTime > 0 && now > t.lastTime) t.speed = (t.bytes - t.lastBytes) * 1000 / (now - t.lastTime)
            t.lastBytes = t.bytes; t.lastTime = now
        }
        // A negative fraction means the total is unknown: the percent is left out and the bar goes
        // indeterminate.
        val f = t.fraction()
        val size = Formatter.formatShortFileSize(this, t.bytes)
        val state = when (t.status) {
            QUEUED -> "排队中"
            RUNNING -> "下载中" + (if (f >= 0) " ${(f * 100).toInt()}%" else "") + " · $size · ${Formatter.formatShortFileSize(this, t.speed)}/s"
            DONE -> "已完成 · $size"
            else -> "失败：${t.error ?: "未知错误"}"
        }
        val active = t.status == QUEUED || t.status == RUNNING
        val kind = when {
            active -> Glyph.DOWNLOAD
            // Finished audio or video gets a play icon; failed tasks and other finished files get
            // a folder.
            t.status == DONE && (t.mime?.startsWith("video") == true || t.mime?.startsWith("audio") == true) -> Glyph.PLAY
            else -> Glyph.FOLDER
        }
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(10), dp(4), dp(10))
            background = rippleOf(Ui.WHITE, dp(12).toFloat())
            addView(Glyph(context, kind, if (t.status == FAILED) Ui.RED else Ui.PRIMARY), LinearLayout.LayoutParams(dp(24), dp(24)).apply { rightMargin = dp(12) })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(label(t.title, 15, Ui.TEXT))
                if (active) addView(ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // Scaled to 0–1000, so 0.375 shows as 375.
                    max = 1000; isIndeterminate = f < 0; progress = (f.coerceAtLeast(0f) * 1000).toInt()
                }, LinearLayout.LayoutParams(-1, dp(6)))
                addView(label(state, 12, if (t.status == FAILED) Ui.RED else Ui.SUB).apply { maxLines = 2 })
            }, LinearLayout.LayoutParams(0, -2, 1f))
            if (active) addView(glyphButton(Glyph.CLOSE, "取消") { DownloadCenter.cancel(t); render() })
            if (t.status == FAILED) addView(chip("重试") { DownloadCenter.retry(t); render() })
            // remove returns false when the id was absent, and then the id is added, so each tap
            // toggles the remove actions.
            addView(glyphButton(Glyph.DOTS, "更多") { if (!unfolded.remove(t.id)) unfolded.add(t.id); render() })
            // Only finished rows respond to taps and open their file.
            if (t.status == DONE) { pressFeedback(this, BPress.ROW); setOnClickListener { openFile(t) } }
        }
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(0, dp(4), 0, dp(4))
            addView(row)
            if (t.id in unfolded) addView(LinearLayout(context).apply {
                gravity = Gravity.END
                // The id is dropped from unfolded before removal, so a removed task leaves nothing
                // behind in the set.
                addView(chip("删除任务") { unfolded.remove(t.id); DownloadCenter.remove(t, false); render() })
                // Deleting the file is offered only when the task has a file uri.
                if (t.fileUri != null) addView(chip("删除任务和文件") { unfolded.remove(t.id); DownloadCenter.remove(t, true); render() })
            })
        }
    }

    /**
     * A 20 dp icon centred in a touch area of at least 40 dp, with its own press feedback and
     * ripple.
     */
    private fun glyphButton(kind: Int, desc: String, onClick: () -> Unit) = FrameLayout(this).apply {
        contentDescription = desc
        addView(Glyph(context, kind, Ui.ICON), FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER))
        minimumWidth = dp(40); minimumHeight = dp(40)
        background = rippleOf(null, dp(20).toFloat())
        pressFeedback(this, BPress.ICON); setOnClickListener { onClick() }
    }

    private fun openFile(t: DownloadCenter.Task) {
        // A task with no file uri does nothing.
        val u = t.fileUri?.let { Uri.parse(it) } ?: return
        // Checks the file before launching, so a deleted or moved file gets a toast instead of a
        // broken viewer.
        if (!DownloadCenter.exists(u)) { toast("文件已被删除或移动"); return }
        try {
            startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u, t.mime ?: "*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        } catch (_: ActivityNotFoundException) { toast("没有可以打开该文件的应用") }
    }

    private fun toast(s: String) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show() }
}
