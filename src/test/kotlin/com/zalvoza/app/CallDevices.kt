package com.zalvoza.app

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.AudioTrack
import android.media.Image
import android.os.Handler
import java.nio.ByteBuffer
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader

/** The call's devices under Robolectric: a microphone that hears a 1 kHz tone, a speaker that keeps what it plays,
 *  and a front camera that films a picture made here. */
object CallDevices {
    /** The tone's sample [n] (48 kHz, amplitude 0.5). */
    fun tone(n: Long): Float = (0.5 * sin(2 * PI * 1000 * n / 48000)).toFloat()

    /** Every AudioRecord hears the tone from its own start, in real time. */
    fun mic() = ShadowAudioRecord.setSourceProvider {
        object : ShadowAudioRecord.AudioRecordSource {
            var n = 0L
            override fun readInFloatArray(a: FloatArray, off: Int, size: Int, blocking: Boolean): Int {
                for (i in 0 until size) a[off + i] = tone(n++)
                Thread.sleep(size / 48L)
                return size
            }
        }
    }

    /** The picture the camera films (sensor coordinates): red above, blue below; YUV from full-range BT.601. */
    fun rgb(y: Int, h: Int): Int = if (y < h / 2) 0xFF0000 else 0x0000FF
    private fun yuv(c: Int): IntArray {
        val r = c shr 16 and 255; val g = c shr 8 and 255; val b = c and 255
        return intArrayOf((0.299 * r + 0.587 * g + 0.114 * b).toInt(), (-0.1687 * r - 0.3313 * g + 0.5 * b + 128).toInt().coerceIn(0, 255),
            (0.5 * r - 0.4187 * g - 0.0813 * b + 128).toInt().coerceIn(0, 255))
    }

    /** The front camera "1", mounted at 270°, with two YUV sizes. */
    fun camera() {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        val s = Shadow.extract<ShadowCameraCharacteristics>(cc)
        s.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT)
        s.set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        val cfg = listOf(1280 to 720, 1920 to 1080).flatMap { (w, h) ->
            listOf(StreamConfiguration(ImageFormat.YUV_420_888, w, h, false), StreamConfiguration(0x22, w, h, false)) }
        val none = arrayOf<StreamConfigurationDuration>()
        s.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap(cfg.toTypedArray(), none, none,
            null, null, null, null, null, null, null, null, null, null, null, null, null, null, false))
        shadowOf(Link.app.getSystemService(Context.CAMERA_SERVICE) as CameraManager).addCamera("1", cc)
    }

    /** Frames of the ImageReader the camera fills: the picture at the reader's size, planar YUV 4:2:0. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class Frame : ShadowImageReader.ShadowSurfaceImage() {
        @Implementation fun getPlanes(): Array<Image.Plane> {
            val w = getWidth(); val h = getHeight()
            val p = Array(3) { ByteArray(if (it == 0) w * h else w * h / 4) }
            for (y in 0 until h) for (x in 0 until w) {
                val c = yuv(rgb(y, h))
                p[0][y * w + x] = c[0].toByte()
                if (x % 2 == 0 && y % 2 == 0) { p[1][y / 2 * (w / 2) + x / 2] = c[1].toByte(); p[2][y / 2 * (w / 2) + x / 2] = c[2].toByte() }
            }
            return Array(3) { i -> object : Image.Plane() {
                override fun getRowStride() = if (i == 0) w else w / 2
                override fun getPixelStride() = 1
                override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(p[i])
            } }
        }
    }

    /** A repeating request fills its target surfaces at about 30 frames a second until the session closes. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    class Session : ShadowCameraCaptureSessionImpl() {
        @Volatile private var on = false
        @Implementation override fun setRepeatingRequest(rq: CaptureRequest, cb: CameraCaptureSession.CaptureCallback?, h: Handler?): Int {
            on = true
            val targets = rq.targets.toList()
            thread(isDaemon = true) {
                while (on) {
                    for (s in targets) try { s.unlockCanvasAndPost(s.lockCanvas(null)) } catch (_: Exception) {}
                    Thread.sleep(33)
                }
            }
            return 1
        }
        @Implementation override fun close() { on = false; super.close() }
    }

    /** A speaker that keeps the first 5 s it plays (float output), in real time. */
    @Implements(AudioTrack::class)
    class Speaker : ShadowAudioTrack() {
        val played = FloatArray(240_000)
        @Volatile var n = 0
        @Implementation fun native_write_float(a: FloatArray, off: Int, size: Int, format: Int, blocking: Boolean): Int {
            for (i in 0 until size) if (n < played.size) played[n++] = a[off + i]
            Thread.sleep(size / 48L)
            return size
        }
    }
}
