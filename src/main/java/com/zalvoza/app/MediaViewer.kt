/*
 * Shows a received file in a full-screen black dialog. An image goes into a ZoomImageView, and
 * anything else goes into a VideoView with system media controls. A translucent top column holds a
 * bar (close, file name, open with another app, optional recall) and an info line. Tapping the
 * image hides or shows that column. The info line starts as placeholder text, which the image
 * view's callback or a background video-metadata thread later replaces. Dismissing the dialog
 * releases the image view or stops playback.
 */
package com.zalvoza.app

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

object MediaViewer {

    /**
     * 看文件。[kind] 为 [MediaKind.IMAGE] 时看图，否则按视频播放。
     * [onRecall] 非空时显示「撤回」按钮。
     */
    fun show(ctx: Context, uri: Uri, name: String, size: Long, kind: Int, onRecall: (() -> Unit)?) {
        val dlg = Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val density = ctx.resources.displayMetrics.density
        // Converts dp to pixels by density and truncates; for example, 12 dp at density 2.75 gives
        // 33 px.
        fun px(v: Int) = (v * density).toInt()

        val root = FrameLayout(ctx)
        root.setBackgroundColor(Color.BLACK)

        // The dismiss listener captures these, so only the branch that ran leaves a view to
        // release.
        var zoomView: ZoomImageView? = null   // 关闭时释放
        var videoView: VideoView? = null
        val info = TextView(ctx).apply {
            setTextColor(Color.parseColor("#C9D3DC")); textSize = 11.5f; setLineSpacing(0f, 1.1f)
        }
        // 顶部工具区（顶栏 + 信息行），可整体收起
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#99000000")); setPadding(px(12), px(10), px(12), px(10))
        }

        if (kind == MediaKind.IMAGE) {
            val iv = ZoomImageView(ctx)
            zoomView = iv
            // This is registered before open, so any text the view reports while opening reaches
            // the info line.
            iv.onInfo = { info.text = it }
            root.addView(iv, FrameLayout.LayoutParams(-1, -1))
            info.text = "正在解码原图…"
            iv.open(uri, size)
            iv.onTap = { col.visibility = if (col.visibility == View.VISIBLE) View.GONE else View.VISIBLE }
        } else {
            // 视频：原文件直接交给系统播放器，不转码
            val v = VideoView(ctx)
            videoView = v
            root.addView(v, FrameLayout.LayoutParams(-1, -1, Gravity.CENTER))
            val mc = MediaController(ctx)
            mc.setAnchorView(v); v.setMediaController(mc)
            // Playback starts only once the stream is prepared, and it plays once without looping.
            v.setOnPreparedListener { it.isLooping = false; v.start() }
            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own.
            v.setOnErrorListener { _, _, _ ->
                Toast.makeText(ctx, "系统播放器无法播放这个视频（编码不支持），可点「其他应用打开」", Toast.LENGTH_LONG).show(); true
            }
            v.setVideoURI(uri)
            info.text = "原始视频 · ${FileXfer.human(size)} · 原文件直接播放，未经转码"
            // Metadata is read off the main thread as a daemon thread, and root.post brings the
            // text update back to the UI thread.
            Thread {
                val (desc, dur) = Thumbs.videoInfo(ctx.applicationContext, uri)
                // An empty desc or a non-positive dur drops that segment, leaving just the size.
                root.post { info.text = "原始视频 · ${if (desc.isNotEmpty()) "$desc · " else ""}${if (dur > 0) "${Thumbs.clock(dur)} · " else ""}${FileXfer.human(size)} · 原文件直接播放，未经转码" }
            }.apply { isDaemon = true }.start()
        }

        // 顶栏：关闭 + 文件名 + 其他应用打开 + 可选的撤回
        val bar = LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        }
        fun pill(text: String, bg: Int, act: () -> Unit): TextView = TextView(ctx).apply {
            this.text = text; textSize = 13f; setTextColor(Color.WHITE); typeface = Typeface.DEFAULT_BOLD
            gravity = Gravity.CENTER; setPadding(px(12), px(6), px(12), px(6))
            background = GradientDrawable().apply { setColor(bg); cornerRadius = px(14).toFloat() }
            setOnClickListener { act() }
        }
        bar.addView(pill("✕ 关闭", Color.parseColor("#55FFFFFF")) { dlg.dismiss() })
        bar.addView(TextView(ctx).apply {
            this.text = name; textSize = 14f; setTextColor(Color.WHITE); maxLines = 1
            ellipsize = TextUtils.TruncateAt.MIDDLE; setPadding(px(10), 0, px(10), 0)
        }, LinearLayout.LayoutParams(0, -2, 1f))
        bar.addView(pill("其他应用打开", Color.parseColor("#55FFFFFF")) {
            // The read grant lets the chosen app open the uri, and any exception from starting the
            // chooser becomes a toast.
            try { ctx.startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW).setDataAndType(uri, MediaKind.mime(name)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "打开方式")) }
            catch (e: Exception) { Toast.makeText(ctx, "没有可以打开它的应用", Toast.LENGTH_SHORT).show() }
        }, LinearLayout.LayoutParams(-2, -2).apply { marginEnd = px(6) })
        if (onRecall != null) {
            // The dialog is dismissed before onRecall runs.
            bar.addView(pill("撤回", Color.parseColor("#D9381E")) { dlg.dismiss(); onRecall() })
        }
        col.addView(bar)
        col.addView(info, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(6) })
        // The column is added after the media view, so it draws on top of it.
        root.addView(col, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))

        dlg.setContentView(root)
        // 按压态兜底：对整棵视图树补上
        root.post { root.applyPressFallback() }
        dlg.window?.apply {
            setLayout(-1, -1)                                   // 全屏
            addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        // stopPlayback is wrapped so that a failure during teardown cannot escape the listener.
        dlg.setOnDismissListener {
            zoomView?.dispose()
            try { videoView?.stopPlayback() } catch (_: Exception) {}
        }
        dlg.show()
    }
}
