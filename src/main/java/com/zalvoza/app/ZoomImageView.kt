/*
 * Shows an image at its source pixels with pan and zoom. open() runs on a single background
 * worker, reads the size and EXIF orientation, and then takes one of two paths: it keeps a
 * BitmapRegionDecoder plus a subsampled overview, or it decodes the whole bitmap with
 * ImageDecoder; either result reaches the main thread through setSource. Gestures change scale, tx
 * and ty, clamp keeps them in range, and scheduleTile turns each change into a debounced region
 * decode whose result is dropped if gen has moved on. onDraw paints the overview and then the
 * tile, and dispose must come last.
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.media.ExifInterface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.Executors

/**
 * 无损看图：显示图片原始像素，不对图片做压缩 / 重新编码。
 * 小图直接整张解码；没有旋转信息的超大图先显示完整低清像素一览，平移/缩放时再把当前视野内的真实分辨率
 * 分块读出（BitmapRegionDecoder）叠加渲染——放大到哪里，哪里就是 1:1 原始像素。
 * 带旋转/镜像 EXIF 的超大图走 ImageDecoder，按设备显示上限缩小显示。
 */
class ZoomImageView(ctx: Context) : View(ctx) {

    var onTap: (() -> Unit)? = null
    var onInfo: ((String) -> Unit)? = null   // 回报解码结果/失败原因，给界面显示

    /**
     * Worker results are posted here, so all view fields are written only on the main thread.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * One thread runs open's decode, every tile decode and dispose's release in the order they
     * were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()

    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val m = Matrix()

    private var overview: Bitmap? = null   // 整图低清像素一览
    /**
     * The inSampleSize the overview was decoded with: one overview pixel spans ovSample source
     * pixels, and it is 1 when the whole image was decoded.
     */
    private var ovSample = 1
    private var tile: Bitmap? = null       // 当前视野的真实像素分块
    /**
     * In source-pixel coordinates; tileSample is that tile's inSampleSize.
     */
    private val tileRect = Rect()
    private var tileSample = 1

    private var imgW = 0
    private var imgH = 0
    private var decoder: BitmapRegionDecoder? = null
    private var pfd: ParcelFileDescriptor? = null
    private var stream: InputStream? = null   // 大图分块解码期间持有的输入流（dispose 时关闭）

    private var scale = 1f       // 屏幕像素 / 图片像素
    /**
     * The scale at which the whole image fits the view; zoomAt never goes below it.
     */
    private var fit = 1f
    /**
     * Screen position of the image's top-left corner.
     */
    private var tx = 0f
    private var ty = 0f

    /**
     * Read from worker threads, hence volatile.
     */
    @Volatile
    private var closed = false

    @Volatile
    private var gen = 0          // 平移/缩放会失效旧的分块解码结果

    /** 缩放上限：至少 16 倍，或适配倍数 × 4 */
    private fun maxScale(): Float = maxOf(16f, fit * 4f)

    private val sg = ScaleGestureDetector(ctx, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(d: ScaleGestureDetector): Boolean {
            zoomAt(scale * d.scaleFactor, d.focusX, d.focusY)
            return true
        }
    })

    private val gd = GestureDetector(ctx, object : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(e: MotionEvent) = true
        // The distances are old minus new position, so subtracting moves the image with the
        // finger; panning is skipped during a pinch.
        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
            if (sg.isInProgress) return false
            tx -= dx; ty -= dy; clamp(); invalidate(); scheduleTile()
            return true
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (overview == null) return false
            // Zoomed more than 5% past fit returns to fit; otherwise it zooms to 2.5× fit but at
            // least 1:1, e.g. fit 0.2 gives max(1, 0.5) = 1.
            val target = if (scale > fit * 1.05f) fit else maxOf(1f, fit * 2.5f)
            zoomAt(target, e.x, e.y)
            return true
        }
        // Returns true whether or not onTap is set.
        override fun onSingleTapConfirmed(e: MotionEvent) = onTap?.invoke().run { true }
    })

    /** 支持双指捏合 / 双击自由缩放 */
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Both detectors see every event; returning true keeps the rest of the gesture coming.
        sg.onTouchEvent(ev); gd.onTouchEvent(ev)
        return true
    }

    override fun onSizeChanged(w: Int, h: Int, ow: Int, oh: Int) {
        super.onSizeChanged(w, h, ow, oh)
        if (overview != null) {
            // The 0.1% tolerance treats a float still sitting at fit as fitted, so a resize refits
            // it; any other zoom is kept.
            val wasFit = scale <= fit * 1.001f
            computeFit(); if (wasFit) scale = fit
            clamp(); scheduleTile()
        }
    }

    private fun computeFit() {
        // Before layout or before an image is set, this leaves fit unchanged rather than dividing
        // by zero.
        if (imgW <= 0 || imgH <= 0 || width <= 0 || height <= 0) return
        fit = minOf(width.toFloat() / imgW, height.toFloat() / imgH)
    }

    private fun clamp() {
        // Smaller than the view: centre it. Larger: keep the view covered, e.g. width 1080 and dw
        // 2000 limit tx to [-920, 0].
        val dw = imgW * scale; val dh = imgH * scale
        tx = if (dw <= width) (width - dw) / 2f else tx.coerceIn(width - dw, 0f)
        ty = if (dh <= height) (height - dh) / 2f else ty.coerceIn(height - dh, 0f)
    }

    private fun zoomAt(target: Float, fx: Float, fy: Float) {
        val ns = target.coerceIn(fit, maxScale())
        // Keeps the image point under the focus fixed: at tx 0 and fx 100, going from scale 1 to 2
        // gives tx = 100 − 100·2 = −100.
        tx = fx - (fx - tx) * ns / scale; ty = fy - (fy - ty) * ns / scale
        scale = ns; clamp(); invalidate(); scheduleTile()
    }

    private fun fmtSize(n: Long): String = FileXfer.human(n)

    /**
     * 打开一张图片。先在后台用轻量方式读出尺寸和 EXIF 方向，再决定走哪条解码路径。
     */
    fun open(uri: Uri, fileSize: Long) {
        val cr = context.contentResolver
        worker.execute {
            try {
                // 第一步：只读尺寸（几乎不占内存），同时单独读 EXIF 方向，判断后面分支用哪条路径。
                var rawW = 0; var rawH = 0
                // If the bounds cannot be read, rawW and rawH are not positive and the
                // ImageDecoder path is taken.
                cr.openInputStream(uri)?.use {
                    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                    BitmapFactory.decodeStream(it, null, bounds)
                    rawW = bounds.outWidth; rawH = bounds.outHeight
                }
                var orientation = ExifInterface.ORIENTATION_NORMAL
                // An unreadable EXIF block is treated as normal orientation.
                try {
                    cr.openInputStream(uri)?.use { eis ->
                        orientation = ExifInterface(eis).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                    }
                } catch (_: Throwable) {}
                // Region decoding applies no rotation or mirroring, so any real orientation forces
                // the ImageDecoder path.
                val needsOrientation = orientation != ExifInterface.ORIENTATION_NORMAL && orientation != ExifInterface.ORIENTATION_UNDEFINED
                val hugeSided = rawW > 4096 || rawH > 4096
                val hugePixels = rawW.toLong() * rawH > 16_000_000L

                if (rawW > 0 && rawH > 0 && (hugeSided || hugePixels) && !needsOrientation) {
                    // 超大且无需旋转：BitmapRegionDecoder 先解一张低清整图，之后按视野分块读原始像素。
                    val pfd0 = cr.openFileDescriptor(uri, "r") ?: throw IOException("无法读取")
                    // Closing this stream also closes pfd0; the decoder reads from it for its
                    // whole life, so both are kept in fields.
                    val stream0 = ParcelFileDescriptor.AutoCloseInputStream(pfd0)
                    val dec0 = try {
                        BitmapRegionDecoder.newInstance(stream0, false)
                            ?: throw IOException("无法解码")
                    } catch (e: Throwable) { try { stream0.close() } catch (_: Throwable) {}; throw e }

                    // 最长边控制在约 2048（inSampleSize 逐次折半）
                    val sampleBig = generateSequence(1) { it * 2 }
                        .first { maxOf(rawW, rawH) / it <= 2048 }
                    // sampleBig is the first power of two that brings the long side to 2048 or
                    // less: for 12000 px, 12000/8 = 1500, so 8.
                    val optsBig = BitmapFactory.Options().apply {
                        inSampleSize = sampleBig
                        inPreferredConfig = Bitmap.Config.ARGB_8888
                    }
                    val full = try {
                        dec0.decodeRegion(Rect(0, 0, rawW, rawH), optsBig)
                            ?: throw IOException("无法解码")
                    } catch (e: Throwable) { try { dec0.recycle(); stream0.close() } catch (_: Throwable) {}; throw e }
                    // If dispose already ran, it could not see these objects, so they are released
                    // here instead.
                    ui.post {
                        if (closed) { try { dec0.recycle(); stream0.close() } catch (_: Throwable) {}; return@post }
                        pfd = pfd0; stream = stream0; decoder = dec0
                        setSource(full, sampleBig, rawW, rawH)
                        onInfo?.invoke("原始图片 · ${rawW}×${rawH} 像素 · ${fmtSize(fileSize)} · 超大图分块无损查看：放大到哪，哪里就是 1:1 原始像素")
                    }
                } else {
                    // 小图一次解码，完全无损；带旋转信息的超大图按显示上限缩小（软件分配器）。
                    var downsampled = false
                    val src = ImageDecoder.createSource(cr, uri)
                    // The header callback runs before pixels are decoded; s grows by 1 until both
                    // limits hold, e.g. 6000×5000 stops at s = 2 (3000 px, 7.5M pixels).
                    val bmp = ImageDecoder.decodeBitmap(src) { dec, info, _ ->
                        val ow = info.size.width; val oh = info.size.height
                        // 采样率逐次 +1，直到最长边 ≤ 4096 且像素数 ≤ 1600 万
                        var s = 1
                        while (maxOf(ow, oh) / s > 4096 || (ow.toLong() * oh) / (s.toLong() * s) > 16_000_000L) s++
                        if (s > 1) { dec.setTargetSampleSize(s); downsampled = true }
                        // Forces a software-backed bitmap instead of a hardware one.
                        dec.setAllocator(ImageDecoder.ALLOCATOR_SOFTWARE)
                    }
                    ui.post {
                        if (closed) return@post
                        val dsNote = if (downsampled)
                            " · 带旋转信息的超大图，因设备显示上限已缩小显示（文件本身未改动，用其他应用打开可看全分辨率）"
                        else
                            " · 全分辨率 1:1 解码，未经压缩 / 重新编码"
                        // The bitmap's own size becomes the image size, and since decoder stays
                        // null, no tiles are scheduled.
                        setSource(bmp, 1, bmp.width, bmp.height)
                        onInfo?.invoke("原始图片 · ${bmp.width}×${bmp.height} 像素 · ${fmtSize(fileSize)}$dsNote")
                    }
                }
            } catch (e: Throwable) {
                // 告知具体原因，而不是笼统一句“无法打开”
                ui.post { if (!closed) onInfo?.invoke("无法解码这张图片（格式不支持或文件损坏）：${e.message ?: e.javaClass.simpleName} · 可点「其他应用打开」") }
            }
        }
    }

    /**
     * Must run on the main thread; it drops any tile and resets the view to fit.
     */
    private fun setSource(ov: Bitmap, sample: Int, pw: Int, ph: Int) {
        overview = ov; ovSample = sample; imgW = pw; imgH = ph
        tile = null
        computeFit(); scale = fit
        clamp(); invalidate()
    }

    /**
     * Runs on the main thread, so it snapshots tx, ty, scale and gen before handing the decode to
     * the worker.
     */
    private val tileJob = Runnable {
        val dec = decoder ?: return@Runnable
        if (closed || width <= 0) return@Runnable
        val g = gen
        // Maps the screen edges back to source pixels: scale 0.5, tx −200, width 1080 gives x from
        // 400 to 2560.
        val vx0 = (-tx / scale).toInt(); val vy0 = (-ty / scale).toInt()
        val vx1 = ((width - tx) / scale).toInt(); val vy1 = ((height - ty) / scale).toInt()
        // Pads each side by a quarter of the visible span, so the current tile still covers nearby
        // areas while the next decode runs.
        val padX = (vx1 - vx0) / 4; val padY = (vy1 - vy0) / 4
        val rect = Rect(maxOf(0, vx0 - padX), maxOf(0, vy0 - padY), minOf(imgW, vx1 + padX), minOf(imgH, vy1 + padY))
        // 放大倍数越接近 1:1，分块采样率越小；采样率不小于整图一览时分块没有新信息，直接丢掉分块。
        var sample = 1
        // The largest power of two not above 1/scale: scale 0.3 gives 3, so sample 2; any scale
        // above 0.5 gives 1.
        while (sample * 2 <= (1f / scale).toInt()) sample *= 2
        if (rect.isEmpty) return@Runnable
        // At e.g. ovSample 8 and scale 0.1 the tile would have sample 8, with no more detail than
        // the overview.
        if (sample >= ovSample) { tile = null; invalidate(); return@Runnable }
        worker.execute {
            val bmp = try {
                // dispose recycles under the same lock, and closed is checked inside it, so a
                // recycled decoder is never read.
                synchronized(dec) {                 // 关闭时可能并发释放，加锁防闪退
                    if (closed) null else dec.decodeRegion(rect, BitmapFactory.Options().apply {
                        inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888
                    })
                }
            } catch (_: Throwable) { null }
            ui.post {
                // Any gesture after the snapshot raises gen, so a tile computed for an old view is
                // discarded.
                if (closed || g != gen || bmp == null) return@post
                tile = bmp; tileRect.set(rect); tileSample = sample; invalidate()
            }
        }
    }

    private fun scheduleTile() {
        if (decoder == null) return
        // Raising gen right away invalidates decodes already in flight, not just the pending job.
        gen++
        removeCallbacks(tileJob)
        // Each call cancels the pending job, so decoding starts only after 120 ms without
        // movement.
        postDelayed(tileJob, 120)   // 防抖（静止一小会儿才真正解码像素）
    }

    override fun onDraw(c: Canvas) {
        val ov = overview ?: return
        // Filtering is on only when shrinking; from 1:1 up, source pixels show as sharp blocks.
        paint.isFilterBitmap = scale < 1f
        // 底层：整图低清像素一览
        m.reset(); m.postScale(ovSample * scale, ovSample * scale); m.postTranslate(tx, ty)
        c.drawBitmap(ov, m, paint)
        // 顶层：当前视野的真实像素分块（按其自身分辨率独立变换，保证对齐）
        tile?.let { t ->
            m.reset(); m.postScale(tileSample * scale, tileSample * scale)
            // The tile is placed at its rect's origin in source pixels, so it lines up with the
            // overview.
            m.postTranslate(tx + tileRect.left * scale, ty + tileRect.top * scale)
            c.drawBitmap(t, m, paint)
        }
    }

    fun dispose() {
        // Set first, so pending posts and tile decodes see it and stop.
        closed = true
        removeCallbacks(tileJob)
        // The release is queued behind any decode already waiting, and shutdown still lets queued
        // tasks finish.
        worker.execute {
            try { decoder?.let { synchronized(it) { it.recycle() } } } catch (_: Throwable) {}
            try { stream?.close() } catch (_: Throwable) {}
            try { pfd?.close() } catch (_: Throwable) {}
        }
        worker.shutdown()
    }
}
