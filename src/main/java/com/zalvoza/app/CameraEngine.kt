/*
 * The video call's camera (android.hardware.camera2). Frames come from an ImageReader in YUV_420_888 on the
 * engine's own thread; each one is turned upright, scaled down to the tier's long edge (VideoTiers), compressed
 * to JPEG at the tier's quality (stepped down until the frame fits in 4 MiB) and handed to send, and the same
 * picture goes to local for the self-view. Frames that come faster than the tier's fps cap are dropped. flip()
 * switches front/back, retier() and setEnabled(true) reopen with the current settings, setEnabled(false) closes
 * the camera. A camera that can't be opened or is lost calls onFail once.
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.display.DisplayManager
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Display
import java.io.ByteArrayOutputStream

class CameraEngine(
    private val tier: () -> Int,
    private val send: (ByteArray) -> Unit,
    private val local: (Bitmap) -> Unit,
    private val onFail: () -> Unit,
) {
    private val cm = Link.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    private var thread: HandlerThread? = null
    private var h: Handler? = null
    private var dev: CameraDevice? = null
    private var sess: CameraCaptureSession? = null
    private var reader: ImageReader? = null
    // The fields below are touched on the engine's thread only; gen grows with every open, so callbacks of a
    // camera that was closed meanwhile are ignored.
    private var gen = 0
    private var front = true
    private var on = true
    private var failed = false
    private var lastSent = 0L

    fun start() {
        if (thread != null) return
        val t = HandlerThread("video-cam").apply { start() }
        thread = t; h = Handler(t.looper)
        h?.post { open() }
    }

    fun stop() {
        val hh = h ?: return
        h = null
        hh.post { close(); thread?.quitSafely() }
    }

    fun flip() { h?.post { front = !front; open() } }
    fun setEnabled(on: Boolean) { h?.post { this.on = on; open() } }
    fun retier() { h?.post { open() } }

    private fun close() {
        gen++
        try { sess?.close() } catch (_: Exception) {}
        try { dev?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        sess = null; dev = null; reader = null
    }

    private fun fail() {
        close()
        if (!failed) { failed = true; onFail() }
    }

    private fun open() {
        close()
        if (!on || h == null) return
        val g = gen
        try {
            val want = if (front) CameraCharacteristics.LENS_FACING_FRONT else CameraCharacteristics.LENS_FACING_BACK
            val ids = cm.cameraIdList
            val id = ids.firstOrNull { cm.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == want }
                ?: ids.firstOrNull() ?: return fail()
            val cc = cm.getCameraCharacteristics(id)
            val sizes = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)?.getOutputSizes(ImageFormat.YUV_420_888)
            if (sizes.isNullOrEmpty()) return fail()
            val size = pick(sizes, VideoTiers.of(tier()).edge)
            val sensor = cc.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
            val isFront = cc.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
            val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
            r.setOnImageAvailableListener({ rd ->
                val img = try { rd.acquireLatestImage() } catch (_: Exception) { null } ?: return@setOnImageAvailableListener
                try { if (g == gen) frame(img, sensor, isFront) } catch (_: Exception) {} finally { img.close() }
            }, h)
            reader = r
            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(d: CameraDevice) {
                    if (g != gen) { d.close(); return }
                    dev = d
                    try {
                        @Suppress("DEPRECATION")
                        d.createCaptureSession(listOf(r.surface), object : CameraCaptureSession.StateCallback() {
                            override fun onConfigured(s: CameraCaptureSession) {
                                if (g != gen) { s.close(); return }
                                sess = s
                                try {
                                    val rq = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply { addTarget(r.surface) }
                                    s.setRepeatingRequest(rq.build(), null, h)
                                } catch (_: Exception) { fail() }
                            }
                            override fun onConfigureFailed(s: CameraCaptureSession) { if (g == gen) fail() }
                        }, h)
                    } catch (_: Exception) { fail() }
                }
                override fun onDisconnected(d: CameraDevice) { d.close(); if (g == gen) fail() }
                override fun onError(d: CameraDevice, error: Int) { d.close(); if (g == gen) fail() }
            }, h)
        } catch (_: Exception) { fail() }
    }

    /** The native tier takes the largest size; the others the smallest whose long edge reaches theirs (then scaled down). */
    private fun pick(sizes: Array<Size>, edge: Int): Size {
        val big = sizes.maxBy { it.width.toLong() * it.height }
        if (edge <= 0) return big
        return sizes.filter { maxOf(it.width, it.height) >= edge }.minByOrNull { it.width.toLong() * it.height } ?: big
    }

    private fun frame(img: Image, sensor: Int, isFront: Boolean) {
        val t = VideoTiers.of(tier())
        val now = System.nanoTime() / 1_000_000
        if (t.fps > 0 && now - lastSent < 1000L / t.fps) return
        lastSent = now
        // Upright for the way the phone is held: the sensor's mounting angle against the display's rotation.
        val deg = 90 * ((Link.app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)?.rotation ?: 0)
        val rot = if (isFront) (sensor + deg) % 360 else (sensor - deg + 360) % 360
        val bmp = upright(img, t.edge, rot)
        var q = t.quality
        while (true) {
            val out = ByteArrayOutputStream()
            bmp.compress(Bitmap.CompressFormat.JPEG, q, out)
            if (out.size() <= MAX_JPEG) { local(bmp); send(out.toByteArray()); return }
            if (q <= 10) return
            q = maxOf(10, q - 15)
        }
    }

    /** YUV_420_888 to ARGB (full-range BT.601), sampled down to [edge] on the long side and rotated by [rot]. */
    private fun upright(img: Image, edge: Int, rot: Int): Bitmap {
        val w = img.width; val hgt = img.height
        val long = maxOf(w, hgt)
        val ow = if (edge in 1 until long) maxOf(1, w * edge / long) else w
        val oh = if (edge in 1 until long) maxOf(1, hgt * edge / long) else hgt
        val (yp, up, vp) = img.planes
        val yb = yp.buffer; val ub = up.buffer; val vb = vp.buffer
        val ys = yp.rowStride; val yx = yp.pixelStride; val cs = up.rowStride; val cx = up.pixelStride
        val side = rot % 180 != 0
        val rw = if (side) oh else ow; val rh = if (side) ow else oh
        val px = IntArray(ow * oh)
        for (j in 0 until oh) {
            val sy = j * hgt / oh
            for (i in 0 until ow) {
                val sx = i * w / ow
                val y = yb.get(sy * ys + sx * yx).toInt() and 0xFF
                val ci = (sy / 2) * cs + (sx / 2) * cx
                val u = (ub.get(ci).toInt() and 0xFF) - 128; val v = (vb.get(ci).toInt() and 0xFF) - 128
                val r = (y + (1436 * v shr 10)).coerceIn(0, 255)
                val g = (y - (352 * u + 731 * v shr 10)).coerceIn(0, 255)
                val b = (y + (1815 * u shr 10)).coerceIn(0, 255)
                val d = when (rot) { 90 -> i * rw + (oh - 1 - j); 180 -> (oh - 1 - j) * rw + (ow - 1 - i); 270 -> (ow - 1 - i) * rw + j; else -> j * rw + i }
                px[d] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
            }
        }
        return Bitmap.createBitmap(px, rw, rh, Bitmap.Config.ARGB_8888)
    }

    private companion object {
        /** The receiver's ChatHub refuses a sealed video frame over 4 MiB; sealing adds 24 bytes (counter and tag). */
        const val MAX_JPEG = ChatCrypto.MAX_VIDEO_FRAME - 24
    }
}
