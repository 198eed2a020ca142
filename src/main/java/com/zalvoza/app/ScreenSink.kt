/*
 * Receives a remote screen cast and plays it back on a TextureView. A type-16 packet announces the
 * frame size and picks a path. One path is an H.264 MediaCodec that renders straight into a
 * Surface wrapping the TextureView's texture. The other is a lossless path that decodes into a
 * Bitmap and draws it with lockCanvas. Video packets go to whichever path is active, audio packets
 * go to PcmPlayer, and decLock serialises creating, feeding and releasing the codec across the
 * packet thread, surface callbacks and stop. After any reset, both paths drop delta frames until a
 * full frame (flags bit 0) arrives, and they send a "keyframe" control request to get one.
 */
package com.zalvoza.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.widget.Toast
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 接收对端投屏：视频包喂进 MediaCodec，输出直接渲染到一块 TextureView（后台线程循环取解码帧）；
 * 「无损」模式下自行解码并画到 TextureView；音频包交给 PcmPlayer 播放。
 * 作为 [SessionHandler] 接收 session 分发来的数据包。
 */
class ScreenSink(private val session: Session, private val tv: TextureView,
                 private val onVideoSize: (Int, Int) -> Unit,
                 private val onEnded: (reason: String) -> Unit) : SessionHandler, TextureView.SurfaceTextureListener {
    private val main = Handler(Looper.getMainLooper())
    private var vw = 0
    private var vh = 0
    @Volatile private var dec: MediaCodec? = null
    private var decSurface: Surface? = null
    private val decLock = Any()
    @Volatile private var waitKey = true   // 重置解码器后第一张必须是关键帧，直到收到关键帧才恢复
    @Volatile private var stopped = false
    @Volatile private var surfaceReady = false   // 记录 Surface 是否可用；TextureView 可能已销毁/未就绪
    @Volatile private var ll: LlState? = null   // 无损模式的解码状态（不走视频管线）
    private val player = PcmPlayer()   // 播放对端推来的 PCM

    /**
     * Created fresh for each lossless configuration, so a worker thread still holding an old
     * instance only sees dead become true and exits.
     */
    private inner class LlState(val w: Int, val h: Int) {
        val dec = LosslessCodec.Decoder(w, h)
        val bmp: Bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val q = LinkedBlockingQueue<Pkt>()      // 待处理的压缩帧（收包线程入队）
        // 绘制端解码专用线程池（只开一次，逐帧复用），stopLossless 时关闭。守护线程，进程退出自动结束。
        val pool = Executors.newFixedThreadPool(
            maxOf(2, minOf(4, Runtime.getRuntime().availableProcessors()))) { r -> Thread(r, "ll-unzip").apply { isDaemon = true } }
        var dirty = false                          // 上次解码后有变化待画
        @Volatile var wait = true                  // 等关键帧（初始与差异链断了后都等全帧）
        @Volatile var dead = false
    }

    /**
     * The listener is attached before the session starts. If the surface already exists, no
     * Available callback will come, so surfaceReady is set directly.
     */
    fun start() {
        tv.surfaceTextureListener = this
        if (tv.isAvailable) surfaceReady = true
        session.start(this)
    }

    /**
     * waitKey is set before sending, so feed drops deltas until the requested keyframe is actually
     * queued.
     */
    private fun requestKey() {
        waitKey = true
        session.sendCtrl(JSONObject().put("cmd", "keyframe"))
    }

    /**
     * Always releases the old codec first. It returns with dec still null when the texture, size
     * or surface is missing, and onSurfaceTextureAvailable or the next type-16 packet retries.
     */
    private fun resetDecoder() {
        synchronized(decLock) {
            releaseDecoder()
            val texture = tv.surfaceTexture ?: return
            if (vw <= 0 || !surfaceReady) return   // 尺寸还没到或 Surface 已不可用，等 onSurfaceTextureAvailable
            val surface = Surface(texture)
            var codec: MediaCodec? = null
            // 先用低时延配置（优先级/低时延等），不行就退回普通配置。
            // configure 失败要释放半创建的 codec，免得泄漏。
            for (lowLatency in booleanArrayOf(true, false)) {
                try {
                    val fmt = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, vw, vh)
                    // 2 shl 20 asks for 2,097,152-byte input buffers. feed still checks the
                    // granted capacity per frame.
                    fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 shl 20)
                    if (lowLatency) {
                        fmt.setInteger(MediaFormat.KEY_PRIORITY, 0)
                        fmt.setInteger(MediaFormat.KEY_OPERATING_RATE, Short.MAX_VALUE.toInt())
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) fmt.setInteger(MediaFormat.KEY_LOW_LATENCY, 1)
                        fmt.setInteger("vendor.qti-ext-dec-low-latency.enable", 1)
                    }
                    val c = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    try { c.configure(fmt, surface, null, 0); c.start() } catch (e: Exception) { try { c.release() } catch (_: Exception) {}; throw e }
                    codec = c; break
                } catch (_: Exception) {}
            }
            // Both configurations failed, so the unused Surface is released and dec stays null.
            // feed then drops video until a later reset succeeds.
            if (codec == null) { try { surface.release() } catch (_: Exception) {}; Link.status("解码器初始化失败"); return }

            val d = codec
            decSurface = surface

            dec = d
            // The output thread is bound to this codec instance and ends once releaseDecoder swaps
            // dec away or the released codec throws.
            thread(name = "dec-out", isDaemon = true) { outLoop(d) }
            requestKey()   // 要求对端立刻补一张关键帧
        }
    }

    private fun outLoop(d: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        try {
            // An identity check rather than a null check, so a loop left over from an old codec
            // stops even after a new codec is installed.
            while (dec === d) {
                val o = d.dequeueOutputBuffer(info, 50_000)
                // Passing true renders the frame onto the TextureView surface.
                if (o >= 0) d.releaseOutputBuffer(o, true)
            }
        } catch (_: Exception) {}
    }

    // ---- 无损模式 ----
    private fun startLossless(w: Int, h: Int) {
        // Any previous state is shut down before ll is replaced, so two ll-rx threads never share
        // one queue.
        stopLossless()
        synchronized(decLock) { releaseDecoder() }   // 无损不用视频管线
        val state: LlState
        // Catches Throwable so an OutOfMemoryError from the Bitmap allocation ends the session
        // instead of crashing.
        try { state = LlState(w, h) } catch (_: Throwable) {
            main.post { stop("内存不足，无法接收「极致无损」画面（可让对方改用其他画质）") }; return
        }
        ll = state
        // A single consumer drains q in arrival order. The 200 ms poll timeout lets it notice dead
        // within that time even when no packets arrive.
        thread(name = "ll-rx", isDaemon = true) {
            try { while (!state.dead) {
                val p = state.q.poll(200, TimeUnit.MILLISECONDS) ?: continue
                llProcess(state, p)
            } } catch (_: InterruptedException) {}
        }
    }
    private fun stopLossless() {
        val s = ll ?: return
        ll = null
        s.dead = true
        s.q.clear()
        s.pool.shutdownNow()   // 释放绘制端解码线程池的工作线程（守护线程本来也不阻止进程退出，这里是及时回收）
        // s.bmp 让 GC 回收（正在画的那次 llDraw 可能还拿着它，不强制 recycle 避免崩）
    }
    /**
     * A request is sent only on the change from not-waiting to waiting, so repeated failures
     * during one wait send one request.
     */
    private fun llNeedFull(st: LlState) { if (!st.wait) { st.wait = true; session.sendCtrl(JSONObject().put("cmd", "keyframe")) } }
    private fun llEnqueue(st: LlState, p: Pkt) {
        val isFull = p.flags and 1 != 0
        if (st.wait && !isFull) return            // 丢到没赶上的差异帧（还没补到关键帧）
        // More than 8 queued packets means decoding lags, so new deltas are refused and a full
        // frame is awaited. Packets already queued are still decoded.
        if (!isFull && st.q.size > 8) { llNeedFull(st); return }   // 积压→退等重传关键帧
        if (isFull) st.wait = false
        st.q.offer(p)
    }
    private fun llProcess(st: LlState, p: Pkt) {
        val isFull = p.flags and 1 != 0
        if (st.wait && !isFull) return            // 等关键帧时跳过差异帧（省掉无谓解压）
        try {
            val r = st.dec.apply(p.payload, isFull, st.pool)   // 用常驻线程池解压
            // r is a changed row range [r[0], r[1]). For example, r = [100, 140] copies 40 rows
            // starting at px offset 100*w.
            if (r[1] > r[0]) {
                st.bmp.setPixels(st.dec.px, r[0] * st.w, st.w, 0, r[0], st.w, r[1] - r[0])
                st.dirty = true
            }
        } catch (_: Exception) { if (st.dead) return; llNeedFull(st); return }
        // 批量模型：这一包连同之前队列里积压的包一起消费完，队列空了再画一次。
        if (st.dirty && st.q.isEmpty()) { st.dirty = false; llDraw(st) }
    }
    private val llPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    /**
     * Runs on ll-rx or on short-lived threads from surface callbacks. The buffer is sized to the
     * frame, and the bitmap is scaled to the whole canvas.
     */
    private fun llDraw(st: LlState) {
        if (!surfaceReady || st.dead) return
        try { tv.surfaceTexture?.setDefaultBufferSize(st.w, st.h) } catch (_: Exception) {}
        var c: Canvas? = null
        try { c = tv.lockCanvas() } catch (_: Exception) {}
        if (c == null) return
        try { c.drawBitmap(st.bmp, null, Rect(0, 0, c.width, c.height), llPaint) }
        finally { try { tv.unlockCanvasAndPost(c) } catch (_: Exception) {} }
    }

    /**
     * Clearing dec first makes the dec-out loop exit. Every caller holds decLock.
     */
    private fun releaseDecoder() { val d = dec; dec = null; try { d?.stop() } catch (_: Exception) {}; try { d?.release() } catch (_: Exception) {}; try { decSurface?.release() } catch (_: Exception) {}; decSurface = null }

    /**
     * Waits up to 20 ms for an input buffer. A stall or oversized frame triggers a keyframe
     * request, and a codec exception triggers a full rebuild.
     */
    private fun feed(p: Pkt) {
        val key = p.flags and 1 != 0
        synchronized(decLock) {
            val d = dec ?: return
            if (waitKey && !key) return
            try {
                val idx = d.dequeueInputBuffer(20_000)
                if (idx < 0) { requestKey(); return }
                val buf = d.getInputBuffer(idx)
                // The slot is queued back empty so the codec gets its buffer back.
                if (buf == null || buf.capacity() < p.payload.size) { d.queueInputBuffer(idx, 0, 0, 0, 0); requestKey(); return }
                buf.clear(); buf.put(p.payload)
                d.queueInputBuffer(idx, 0, p.payload.size, p.pts, 0)
                // waitKey clears only once a keyframe has really been queued.
                if (key) waitKey = false
            } catch (_: Exception) {
                // 解码器出错，重建并等下一帧
                resetDecoder()
            }
        }
    }

    override fun onPacket(s: Session, p: Pkt) {
        try { when (p.type) {
            16 -> {
                // vw and vh set here are what resetDecoder later reads.
                val f = p.json(); vw = f.getInt("width"); vh = f.getInt("height")
                main.post { onVideoSize(vw, vh) }
                // codec defaults to h264. Any value other than lossless takes the MediaCodec path.
                if (f.optString("codec", "h264") == "lossless") { startLossless(vw, vh) }
                else { stopLossless(); resetDecoder() }
            }
            // Video follows whichever path is active: the lossless queue when ll is set, the codec
            // otherwise.
            17 -> { val l = ll; if (l != null) llEnqueue(l, p) else feed(p) }
            // fmt defaults to s16 when absent.
            18 -> { val f = p.json(); player.config(f.getInt("rate"), f.getInt("ch"), f.optString("fmt", "s16")) }
            19 -> player.push(p.payload)
            // Control messages: stop ends the session, and ctl_err shows why remote input failed.
            5 -> {
                val c = p.json().optString("cmd")
                if (c == "stop") main.post { stop("对方结束了投屏") }
                else if (c == "ctl_err") {
                    // 对方控制失败：按原因提示
                    val reason = p.json().optString("reason")
                    val msg = when (reason) {
                        "no_injector" -> "对方电脑的输入控制模块不可用，暂时只能查看"
                        "blocked" -> "对方电脑拦截了输入（正在操作以管理员身份运行的窗口？）"
                        else -> "对方还没开启「屏幕控制」服务，暂时只能查看"
                    }
                    main.post { Toast.makeText(Link.app, msg, Toast.LENGTH_LONG).show() }
                }
            }
        } } catch (e: Exception) { Link.status("数据处理出错: ${e.message}") }
    }

    /**
     * stop touches the TextureView listener, so it is posted to the main thread.
     */
    override fun onClosed(s: Session, reason: String) { main.post { stop(reason) } }

    /**
     * The stopped flag lets only the first call proceed. The stop message is sent first, and
     * session.close is deferred 200 ms on the main thread.
     */
    fun stop(reason: String) {
        if (stopped) return
        stopped = true
        try { session.sendCtrl(JSONObject().put("cmd", "stop")) } catch (_: Exception) {}
        main.postDelayed({ session.close(reason) }, 200)
        stopLossless()
        synchronized(decLock) { releaseDecoder() }
        player.stop()
        tv.surfaceTextureListener = null
        onEnded(reason)
    }

    /**
     * In lossless mode the current bitmap is redrawn off the main thread. Otherwise a decoder is
     * built if a size is already known.
     */
    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        surfaceReady = true
        val l = ll
        if (l != null) thread(isDaemon = true) { llDraw(l) } else if (vw > 0) resetDecoder()
    }
    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        val l = ll
        if (l != null) thread(isDaemon = true) { llDraw(l) }
    }
    /**
     * The codec loses its output surface here and is torn down. Returning true lets the
     * TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { surfaceReady = false; synchronized(decLock) { releaseDecoder() }; return true }
    override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
}
