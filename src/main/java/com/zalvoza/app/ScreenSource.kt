/*
 * Mirrors the device screen, and optionally its playback audio, to a Session, and tears everything
 * down when the projection, the peer or the encoder ends. In normal mode a VirtualDisplay renders
 * into a MediaCodec input surface. A drain thread for each encoder generation packs the H.264
 * output into type 17 packets. Congestion cuts the bitrate, and a main-thread tick slowly restores
 * it. In lossless mode the VirtualDisplay feeds an ImageReader on a capture HandlerThread instead;
 * frames are copied into two swapped int buffers and encoded against the previous frame. The gen
 * counter ties the paths together: every rebuild or stop increments it, and threads or callbacks
 * holding an older value stop themselves.
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.projection.MediaProjection
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.DisplayMetrics
import android.view.Display
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * 屏幕镜像源。
 * 普通模式：MediaCodec H.264 + Surface 输入 + 可选 AudioPlaybackCapture 声音 + 拥塞/转屏自适应。
 * 无损模式：ImageReader 抓帧，交给 LosslessCodec（64px 分块，线程池并行）编码后发送。
 */
class ScreenSource(
    private val ctx: Context,
    private val projection: MediaProjection,
    private val session: Session,
    private val preset: Preset,
    private val withAudio: Boolean,
    private val onEnded: (String) -> Unit
) : SessionHandler {

    /**
     * Main-thread handler: the projection callback, display listener, recovery tick and every stop
     * request run through it.
     */
    private val main = Handler(Looper.getMainLooper())
    private var width = 0
    private var height = 0
    /**
     * Placeholder only; computeSize overwrites it with the real display density before any
     * VirtualDisplay is created.
     */
    private var dpi = 320
    private val fps = 60
    private val lossless = preset.lossless
    /**
     * Current encoder bitrate in bits per second. It is lowered by onCongestion and raised by
     * recoverTick, never above targetBps.
     */
    @Volatile private var bitrate = 0
    /**
     * Ceiling for bitrate recovery, derived from the current size by recomputeBitrate.
     */
    private var targetBps = 0

    @Volatile private var codec: MediaCodec? = null
    @Volatile private var inputSurface: Surface? = null
    @Volatile private var running = false
    /**
     * SPS/PPS bytes from the encoder's codec-config buffer, prepended to every keyframe packet;
     * cleared whenever a new encoder is attached.
     */
    @Volatile private var codecSpecificData: ByteArray? = null
    private var rec: AudioRecord? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * A drain loop or image listener captures the value at creation and exits once gen moves on,
     * so stale work never sends frames.
     */
    @Volatile private var gen = 0          // 每次重建采集递增，旧线程/回调据此自停
    /**
     * Time of the last accepted congestion event, used both for the 800 ms debounce and the 4 s
     * quiet period before recovery.
     */
    @Volatile private var lastCong = 0L
    private var dispListener: DisplayManager.DisplayListener? = null
    /**
     * Ensures the no_service control error is sent at most once per source.
     */
    private var ctlErrSent = false
    private var lastNoFocus = 0L
    // 无损捕获管线
    private var llThread: HandlerThread? = null
    private var llHandler: Handler? = null
    private var llReader: ImageReader? = null
    private var llPool: ExecutorService? = null
    /**
     * Last frame sent; null until the first frame after each attachReader, which forces a full
     * frame and lets the watchdog keep retrying.
     */
    private var llPrev: IntArray? = null
    /**
     * Frame being filled; after a successful send it swaps roles with llPrev so only two pixel
     * buffers exist.
     */
    private var llCur = IntArray(0)
    @Volatile private var llFull = true    // 首帧/转屏/丢帧后强制全帧
    private var llNudges = 0               // watchdog 最多重绑 5 次
    /**
     * Order matters: the size must be known before the bitrate, the encoder or the reader is set
     * up, and the session is started before any hi packet is sent from attach or attachReader.
     */
    fun start() {
        running = true
        // 系统撤销投屏时回调 onStop
        projection.registerCallback(object : MediaProjection.Callback() {
            // If stop already ran, projection.stop inside it triggers this callback again, and the
            // running check makes the second call return at once.
            override fun onStop() = stop(
                if (Link.screenOn()) "投屏被系统停止"
                else "投屏被系统停止（息屏/锁屏时部分系统会结束屏幕采集）")
        }, main)
        computeSize()
        if (!lossless) {
            recomputeBitrate()
            session.onCongestion = { onCongestion() }
        }
        // 反控注入时没有焦点窗口：通知对端，3 秒内最多一次
        InputService.setOnNoFocus {
            // Throttles no-focus reports to one every 3000 ms.
            val now = SystemClock.elapsedRealtime()
            if (now - lastNoFocus > 3000) {
                lastNoFocus = now
                session.sendCtrl(JSONObject().put("cmd", "ctl_err").put("reason", "no_focus"))
            }
        }
        session.start(this)
        if (lossless) {
            // Lossless mode tunes the session for bulk transfer and skips the congestion handler
            // and recovery tick, which only adjust H.264 bitrate.
            session.tuneForBulk()
            startLossless()
        } else {
            startEncoder()
        }
        if (withAudio) startAudio()
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        val listener = object : DisplayManager.DisplayListener {
            // Only the default display matters; checkResize ignores changes that keep the same
            // target size.
            override fun onDisplayChanged(displayId: Int) { if (displayId == Display.DEFAULT_DISPLAY) checkResize() }
            override fun onDisplayAdded(i: Int) {}
            override fun onDisplayRemoved(i: Int) {}
        }
        dispListener = listener
        dm.registerDisplayListener(listener, main)
        if (!lossless) main.postDelayed(recoverTick, 3000)
    }

    private fun realMetrics(): DisplayMetrics {
        val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
        return DisplayMetrics().also { dm.getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(it) }
    }

    /**
     * Clears the low three bits to get a multiple of 8, with a floor of 16: 1082 becomes 1080, and
     * 5 becomes 16.
     */
    private fun align(v: Int) = maxOf(16, v and 7.inv())

    private fun targetSize(m: DisplayMetrics): IntArray {
        return if (lossless) {
            intArrayOf(m.widthPixels, m.heightPixels)                 // 无损不缩放
        } else {
            // Scales the long side down to preset.maxLong but never up. For example, 2400x1080
            // with maxLong 1920 gives sc 0.8 and a size of 1920x864.
            val sc = minOf(1.0, preset.maxLong.toDouble() / maxOf(m.widthPixels, m.heightPixels))
            intArrayOf(align((m.widthPixels * sc).toInt()), align((m.heightPixels * sc).toInt()))
        }
    }

    private fun computeSize() {
        val m = realMetrics()
        dpi = m.densityDpi
        val sz = targetSize(m)
        width = sz[0]; height = sz[1]
    }

    private fun recomputeBitrate() {
        // Computed in Long so width*height*fps*bpp cannot overflow before clamping into the
        // preset's range.
        targetBps = (width.toLong() * height * fps * preset.bpp).toLong()
            .coerceIn(preset.minBps.toLong(), preset.maxBps.toLong()).toInt()
        bitrate = targetBps
        // The backlog limit is 150 ms of data at the current bitrate, with a floor of 300,000
        // bytes: 8 Mbps gives 150,000, so 300,000 is used.
        session.maxBacklog = maxOf(300_000, (bitrate / 8 * 0.15).toInt())
    }

    private fun avcLevel(): Int {
        // Counts 16x16 macroblocks per second, rounding partial blocks up. For example, 1920x864
        // has 120*54=6480 blocks, and at 60 fps that is 388,800, so Level 4.2 is chosen.
        val mbs = ((width + 15) / 16) * ((height + 15) / 16)
        val mbps = mbs * fps
        return when {
            mbps <= 245_760 -> MediaCodecInfo.CodecProfileLevel.AVCLevel4
            mbps <= 522_240 -> MediaCodecInfo.CodecProfileLevel.AVCLevel42
            mbps <= 589_824 -> MediaCodecInfo.CodecProfileLevel.AVCLevel5
            mbps <= 983_040 -> MediaCodecInfo.CodecProfileLevel.AVCLevel51
            else -> MediaCodecInfo.CodecProfileLevel.AVCLevel52
        }
    }

    private fun buildFormat(withProfile: Boolean): MediaFormat {
        val f = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height)
        f.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        f.setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        f.setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        f.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        f.setInteger(MediaFormat.KEY_BITRATE_MODE, MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)
        // Re-emits the last frame after 100,000 µs without new input, so a static screen still
        // produces output.
        f.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000L)  // 静止画面保活
        f.setInteger(MediaFormat.KEY_PRIORITY, 0)
        f.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)
        f.setInteger("max-fps-to-encoder", fps)
        // The low-latency key is only set from API 30, where it exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) f.setInteger(MediaFormat.KEY_LATENCY, 1)
        f.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT709)
        f.setInteger(MediaFormat.KEY_COLOR_RANGE, MediaFormat.COLOR_RANGE_LIMITED)
        f.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_SDR_VIDEO)
        // Profile and level are optional so that startEncoder can retry without them on encoders
        // that reject High profile.
        if (withProfile) {
            f.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileHigh)
            f.setInteger(MediaFormat.KEY_LEVEL, avcLevel())
        }
        return f
    }

    private fun startEncoder() {
        // Up to four attempts. The second drops the profile and level, and the third and fourth
        // each shrink the size to 3/4. For example, 1920x864 becomes 1440x648, then 1080x480 after
        // alignment. A fourth failure rethrows the last exception.
        var fallback = 0
        var withProfile = true
        while (true) {
            val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            var surf: Surface? = null
            try {
                c.configure(buildFormat(withProfile), null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                surf = c.createInputSurface()
                c.start()
                attach(c, surf)
                return
            } catch (e: Exception) {
                try { surf?.release() } catch (_: Exception) {}
                try { c.release() } catch (_: Exception) {}
                fallback++
                if (fallback >= 4) throw e                       // 配置级回退逐步放低期望
                withProfile = false                              // 先放等级要求再降分辨率级别
                if (fallback >= 2) {
                    width = align(width * 3 / 4); height = align(height * 3 / 4)
                    // Bitrate and backlog limit must follow the shrunken size before the next
                    // format is built.
                    recomputeBitrate()
                }
            }
        }
    }

    private fun attach(c: MediaCodec, surf: Surface) {
        codec = c
        inputSurface = surf
        codecSpecificData = null
        // Bumping gen makes any previous drain thread leave its loop after its current dequeue
        // returns.
        gen++
        val myGen = gen
        val vd = virtualDisplay
        // The first attach creates the VirtualDisplay; later attaches reuse it and only resize and
        // redirect it to the new surface.
        if (vd == null) {
            virtualDisplay = projection.createVirtualDisplay(
                "ZalvoZa", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surf, null, null)
        } else {
            vd.resize(width, height, dpi)
            vd.setSurface(surf)
        }
        // The video queue is reset and a fresh description is sent before the new encoder's first
        // output, so the peer can reconfigure for the new size.
        session.resetVideo()
        val desc = JSONObject().put("codec", "h264").put("width", width).put("height", height).put("fps", fps)
        session.sendHi(P.jsonPkt(16, desc))
        // 每代一个排水线程，竞态靠 gen
        thread(name = "enc-drain", isDaemon = true) { drain(c, myGen) }
    }

    private fun drain(c: MediaCodec, myGen: Int) {
        val info = MediaCodec.BufferInfo()
        try {
            while (running && gen == myGen) {
                // Waits up to 100,000 µs, so a gen change or stop is noticed within about that
                // time; negative results such as timeouts or format changes are skipped.
                val idx = c.dequeueOutputBuffer(info, 100_000)
                if (idx < 0) continue
                val out = c.getOutputBuffer(idx)
                if (out != null && info.size > 0) {
                    out.position(info.offset); out.limit(info.offset + info.size)
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                        // The config buffer is kept rather than sent, and is sent ahead of each
                        // keyframe so any keyframe can be decoded on its own.
                        codecSpecificData = ByteArray(info.size).also { out.get(it) }
                    } else {
                        val key = info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                        val cfg = if (key) codecSpecificData else null
                        val cl = cfg?.size ?: 0
                        // The payload starts at byte 16, after the packet header; a keyframe
                        // carries the stored config bytes followed by the frame data.
                        val pkt = P.newPkt(17, if (key) 1 else 0, info.presentationTimeUs, cl + info.size)
                        cfg?.let { System.arraycopy(it, 0, pkt, 16, cl) }
                        out.get(pkt, 16 + cl, info.size)
                        session.sendVideo(pkt, key)
                    }
                }
                // Every dequeued buffer is released, including empty ones, or the encoder would
                // run out of output buffers.
                c.releaseOutputBuffer(idx, false)
            }
        } catch (e: Exception) {
            // Errors from a codec that a resize or stop has already replaced are ignored; only the
            // current generation ends the session.
            if (running && gen == myGen) main.post { stop("编码器错误: ${e.message}") }
        }
    }

    /** 丢帧了：普通模式请求编码器出关键帧；无损模式重发全帧 */
    fun requestKey() {
        if (lossless) {
            llFull = true
            llHandler?.post { llResendFull() }
            return
        }
        try {
            // Failures are swallowed because the codec may already have been stopped by another
            // thread.
            codec?.let { c -> c.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
        } catch (e: Exception) {}
    }

    private fun applyBitrate() {
        try {
            codec?.let { c -> c.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_VIDEO_BITRATE, bitrate) }) }
        } catch (e: Exception) {}
    }

    private fun onCongestion() {
        val now = SystemClock.elapsedRealtime()
        if (now - lastCong < 800) return     // 防抖
        lastCong = now
        // Each accepted event cuts bitrate by 25%, down to minBps: 8,000,000 becomes 6,000,000,
        // then 4,500,000.
        bitrate = maxOf(preset.minBps, (bitrate * 0.75).toInt())
        session.maxBacklog = maxOf(300_000, (bitrate / 8 * 0.15).toInt())
        applyBitrate()
        // A keyframe is requested so the peer recovers quickly from frames dropped by the
        // congestion.
        requestKey()
    }

    /** 慢爬回：4 秒无拥塞后每 3 秒提高码率，最多回到目标码率 */
    private val recoverTick = object : Runnable {
        override fun run() {
            if (!running) return
            if (SystemClock.elapsedRealtime() - lastCong > 4000 && bitrate < targetBps) {
                // Raises bitrate by 12% per tick, capped at targetBps: 4,500,000 becomes
                // 5,040,000, then 5,644,800.
                bitrate = minOf(targetBps, (bitrate * 1.12).toInt())
                session.maxBacklog = maxOf(300_000, (bitrate / 8 * 0.15).toInt())
                applyBitrate()
            }
            // Reschedules itself every 3000 ms until running is false; stop also removes it.
            main.postDelayed(this, 3000)
        }
    }

    /** 转屏/分辨率变化：普通模式重建编码器并调整 VirtualDisplay；无损模式重建 ImageReader */
    private fun checkResize() {
        if (!running) return
        val m = realMetrics()
        val sz = targetSize(m)
        val w = sz[0]; val h = sz[1]
        // Compares the scaled target size, so density-only changes or equal sizes do nothing.
        if (w == width && h == height) return
        if (lossless) {
            // Lossless rebuilds run on the capture thread, where onLlImage reads width, height and
            // the pixel buffers.
            llHandler?.post {
                if (!running) return@post
                width = w; height = h; dpi = m.densityDpi
                try { attachReader() } catch (e: Exception) { main.post { stop("旋转后无法重建采集: ${e.message}") } }
            }
            return
        }
        width = w; height = h; dpi = m.densityDpi
        recomputeBitrate()
        // gen is bumped before the old codec is stopped, so the drain thread's resulting exception
        // is not reported as an encoder error.
        gen++                       // 旧排水线程下一轮自停
        val old = codec; codec = null
        val oldSurf = inputSurface
        try { old?.stop() } catch (_: Exception) {}
        try { old?.release() } catch (_: Exception) {}
        try { startEncoder() } catch (e: Exception) { stop("旋转后无法重建编码器: ${e.message}") }
        try { oldSurf?.release() } catch (_: Exception) {}
    }

    // ---------- 无损抓取发送（ImageReader + LosslessCodec） ----------

    private fun startLossless() {
        val ht = HandlerThread("ll-cap", Process.THREAD_PRIORITY_DISPLAY)
        ht.start()
        llThread = ht
        llHandler = Handler(ht.looper)
        // Uses between two and four compression threads: 8 cores gives 4, and 1 core gives 2.
        val nThreads = maxOf(2, minOf(4, Runtime.getRuntime().availableProcessors()))
        llPool = Executors.newFixedThreadPool(nThreads) { r -> Thread(r, "ll-zip").apply { isDaemon = true } }
        llHandler?.post {
            try { attachReader() } catch (e: Exception) { main.post { stop("无法启动极致无损采集: ${e.message}") } }
        }
    }

    /** 建/重建 ImageReader+VirtualDisplay 对（首次与旋转都走这里）；在 llHandler 线程调用 */
    private fun attachReader() {
        gen++
        val myGen = gen
        // RGBA_8888 with up to three images in flight; the listener is bound to this generation,
        // so late images from an older reader are dropped.
        val reader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 3)
        reader.setOnImageAvailableListener({ r -> onLlImage(r, myGen) }, llHandler)
        val vd = virtualDisplay
        if (vd == null) {
            virtualDisplay = projection.createVirtualDisplay(
                "ZalvoZa", width, height, dpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.surface, null, null)
        } else {
            vd.resize(width, height, dpi)
            vd.setSurface(reader.surface)
        }
        // The old reader is closed only after the display has switched to the new surface.
        val old = llReader
        llReader = reader
        try { old?.close() } catch (_: Exception) {}
        // A new frame buffer sized for the current dimensions; a null llPrev and llFull force the
        // next frame to be sent in full.
        llCur = IntArray(width * height)
        llPrev = null
        llFull = true
        llNudges = 0
        session.resetVideo()
        val desc = JSONObject().put("codec", "lossless").put("width", width).put("height", height)
            .put("fps", 0).put("tile", LosslessCodec.TILE).put("pix", "rgb24")
        session.sendHi(P.jsonPkt(16, desc))
        // watchdog：1s 内还没有首帧就重绑一次 Surface，最多 5 次
        llHandler?.postDelayed(llWatchdog(myGen), 1000)
    }

    private fun llWatchdog(myGen: Int): Runnable = object : Runnable {
        override fun run() {
            // Stops once the first frame has arrived, after five rebinds, or when this generation
            // is outdated.
            if (!running || gen != myGen || llPrev != null || llNudges >= 5) return
            llNudges++
            try {
                val vd = virtualDisplay
                val r = llReader
                if (vd != null && r != null) {
                    // Detaching and re-attaching the same surface makes the VirtualDisplay bind to
                    // the reader again.
                    vd.setSurface(null)
                    vd.setSurface(r.surface)
                }
            } catch (e: Exception) {}
            llHandler?.postDelayed(this, 1000)
        }
    }

    /** ImageReader 回调（llHandler 线程）：像素取出后立刻 close()，未拷贝的帧进不了编码逻辑 */
    private fun onLlImage(reader: ImageReader, myGen: Int) {
        // acquireLatestImage skips older queued images; a null result or a failure just ends this
        // callback.
        val img = try { reader.acquireLatestImage() } catch (e: Exception) { null } ?: return
        var gotPixels = false
        try {
            // Images whose size differs from the current one are from before a resize and are
            // discarded.
            if (!running || gen != myGen || img.width != width || img.height != height) return
            // 积压时只跳过增量帧，需要全帧时照常采集
            if (!llFull && (llPrev != null) && session.videoQueued() > 128 * 1024) return
            val plane = img.planes[0]
            val ib = plane.buffer.order(ByteOrder.LITTLE_ENDIAN).asIntBuffer()   // RGBA->LE32=0xAABBGGRR
            // rowStride is in bytes, so dividing by 4 gives pixels per row; repositioning every
            // row skips the row padding when the stride exceeds the width.
            val stride = plane.rowStride / 4
            for (y in 0 until height) {
                ib.position(y * stride)
                ib.get(llCur, y * width, width)
            }
            gotPixels = true
        } catch (e: Exception) {
        } finally {
            img.close()
        }
        if (!gotPixels) return
        val prev = llPrev
        // A full frame is sent when one was requested or when no previous frame exists; otherwise
        // the frame is encoded as a delta against llPrev.
        val sendPrev = if (llFull || prev == null) null else prev
        val nowFull = sendPrev == null
        // When the send fails, llPrev is left unchanged and llCur is simply overwritten by the
        // next frame.
        if (llSend(llCur, sendPrev, nowFull)) {
            if (nowFull) llFull = false
            llPrev = llCur
            // The old previous buffer becomes the next capture target, or a new buffer is made
            // after the first frame.
            llCur = prev ?: IntArray(width * height)   // reuse: two buffers only
        }
    }

    private fun llSend(cur: IntArray, prev: IntArray?, full: Boolean): Boolean {
        val pool = llPool ?: return false
        val pay = try {
            // The returned array has 16 header bytes before the payload, which are filled in
            // below.
            LosslessCodec.encode(cur, prev, width, height, full, pool, 16)
        } catch (e: Exception) { null } ?: return false
        val bb = ByteBuffer.wrap(pay)
        // Header layout as written here: type 17 at byte 0, the full-frame flag at byte 1, the
        // payload length at byte 4 and a microsecond timestamp at byte 8, using ByteBuffer's
        // default big-endian order.
        bb.put(0, 17.toByte())
        bb.put(1, (if (full) 1 else 0).toByte())
        bb.putInt(4, pay.size - 16)
        bb.putLong(8, System.nanoTime() / 1000)
        session.sendVideoRaw(pay)
        return true
    }

    /** 把最近一帧作为全帧重发；积压时 150ms 后再试 */
    private fun llResendFull() {
        if (!running || !llFull) return
        // Resends the last frame that was sent; before any frame exists, the first natural frame
        // is already full.
        val prev = llPrev ?: return   // 尚未出第一帧，等自然首帧
        // 越积越慢时不叠积压
        if (session.videoQueued() > 128 * 1024) {
            llHandler?.postDelayed({ llResendFull() }, 150); return
        }
        // llFull is cleared only after a successful send, so onLlImage keeps producing full frames
        // until one goes out.
        if (llSend(prev, null, true)) llFull = false   // failed -> llFull stays true
    }

    /** 采集系统播放声音（媒体/游戏/未知用途），48kHz 立体声 s24 发送 */
    private fun startAudio() {
        try {
            val cfg = AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                .build()
            // PcmCapture.open receives a factory that builds an AudioRecord for a given encoding;
            // its result decides whether float capture or a fallback mode is used.
            val cap = PcmCapture.open({ fmt ->
                val af = AudioFormat.Builder().setEncoding(fmt).setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build()
                val minBuf = PcmCapture.minBuf(48000, AudioFormat.CHANNEL_IN_STEREO, fmt)
                AudioRecord.Builder().setAudioFormat(af)
                    .setBufferSizeInBytes(maxOf(minBuf * 2, PcmCapture.bytesPerSample(fmt) * 9600))
                    .setAudioPlaybackCaptureConfig(cfg).build()
            })
            rec = cap.rec
            if (!cap.isFloat) Link.status("投屏声音采集：${cap.modeText}")
            val desc = JSONObject().put("rate", 48000).put("ch", 2).put("fmt", "s24")
            session.sendHi(P.jsonPkt(18, desc))
            val frameMs = 20
            // 48 samples per ms per channel times 2 channels times 20 ms gives 1920 samples; at 3
            // bytes each, packetBytes is 5760 bytes per packet.
            val samples = 48 * 2 * frameMs     // 48000*2ch*frameMs/1000
            val packetBytes = 48 * 2 * 3 * frameMs
            thread(name = "audio-cap", isDaemon = true) {
                try {
                    while (running) {
                        val pkt = P.newPkt(19, 0, System.nanoTime() / 1000, packetBytes)
                        val r = cap.readS24le(pkt, 16, samples)
                        // A zero or negative read ends capture for the rest of the session.
                        if (r <= 0) break
                        if (r < packetBytes) {
                            // 短读：截断并写入实际长度
                            val used = pkt.copyOf(16 + r)
                            // Rewrites the length field at byte 4 to the bytes actually read.
                            ByteBuffer.wrap(used).putInt(4, r)
                            session.sendHi(used)
                        } else session.sendHi(pkt)
                    }
                } catch (_: Exception) {}
            }
        } catch (e: Exception) {
            Link.status("无法采集手机声音（只投画面）: ${e.message}")
        }
    }

    override fun onPacket(s: Session, p: Pkt) {
        if (p.type == 22) {      // 反控输入
            // Control input is accepted only when the session allows it and the payload is at most
            // 16 KiB; parse and injection errors are ignored.
            if (s.ctlAllowed && p.payload.size <= 16 * 1024) try {
                if (InputService.handle(p.json())) Unit
                else if (!ctlErrSent) {
                    ctlErrSent = true
                    s.sendCtrl(JSONObject().put("cmd", "ctl_err").put("reason", "no_service"))
                }
            } catch (e: Exception) {}
            return
        }
        // Type 5 packets carry JSON commands: keyframe and stop.
        if (p.type != 5) return
        try {
            val cmd = p.json().optString("cmd")
            if (cmd == "keyframe") requestKey()
            else if (cmd == "stop") main.post { stop("对方结束了投屏") }
        } catch (e: Exception) {}
    }

    /**
     * Posted to the main thread so that stop runs there like the other teardown paths.
     */
    override fun onClosed(s: Session, reason: String) { main.post { stop(reason) } }

    @Synchronized
    fun stop(reason: String) {
        // Synchronized together with the running check, so only the first caller tears down.
        if (!running) return
        running = false
        InputService.reset()
        InputService.setOnNoFocus(null)
        main.removeCallbacks(recoverTick)
        try { dispListener?.let { (ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).unregisterDisplayListener(it) } } catch (e: Exception) {}
        try { rec?.stop() } catch (e: Exception) {}
        try { rec?.release() } catch (e: Exception) {}
        // gen is bumped before stopping the codec and reader, so their threads exit quietly
        // instead of reporting errors.
        gen++
        try { codec?.stop() } catch (e: Exception) {}
        try { codec?.release() } catch (e: Exception) {}
        codec = null
        try { virtualDisplay?.release() } catch (e: Exception) {}
        try { inputSurface?.release() } catch (e: Exception) {}
        inputSurface = null
        // 无损管线：先停采集，再停采集线程和压缩线程池
        try { llReader?.close() } catch (e: Exception) {}
        llReader = null
        // Pending resends and watchdog runs are dropped before the capture thread quits.
        llHandler?.removeCallbacksAndMessages(null)
        try { llThread?.quitSafely() } catch (e: Exception) {}
        try { llPool?.shutdownNow() } catch (e: Exception) {}
        try { projection.stop() } catch (e: Exception) {}
        session.close(reason)
        // onEnded is called last, after the session has been closed with the same reason.
        onEnded(reason)
    }
}
