package com.zalvoza.app

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.media.ImageReader
import android.media.MediaCodec
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.view.Surface
import android.view.TextureView
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.util.ReflectionHelpers

/**
 * Stand-ins for the devices of screen mirroring, which Robolectric lacks. The system's projection: [consent] is
 * the consent dialog's result, whose binder answers MediaProjection like the system service does (start, stop
 * with the callback's onStop); the virtual display is Robolectric's own. The screen: [screen] is its picture,
 * and [refresh] makes the display render it into every ImageReader surface (ShadowCaptureReader), whose images
 * carry that picture as RGBA_8888 rows with padding (ShadowCaptureImage).
 */
object ScreenStandIn {
    @Volatile var screen: (Int, Int) -> Int = { _, _ -> 0xFF000000.toInt() }
    @Volatile var stops = 0
    internal val surfaces = CopyOnWriteArrayList<Surface>()

    fun refresh() { for (s in surfaces) try { s.unlockCanvasAndPost(s.lockCanvas(null)) } catch (_: Exception) {} }

    fun pixels(w: Int, h: Int) = IntArray(w * h) { screen(it % w, it / w) }

    private fun binder(): Binder {
        val b = Binder()
        var cb: IMediaProjectionCallback? = null
        lateinit var impl: IMediaProjection
        impl = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
            when (m.name) {
                "start" -> { cb = args[0] as IMediaProjectionCallback; null }
                "stop" -> { stops++; cb?.onStop(); null }
                "asBinder" -> b
                "applyVirtualDisplayFlags" -> args[0]
                "canProjectVideo", "canProjectAudio", "isValid" -> true
                "canProjectSecureVideo" -> false
                "getTaskId" -> -1
                "hashCode" -> System.identityHashCode(b)
                "equals" -> args[0] === impl
                "toString" -> "stand-in projection"
                else -> null
            }
        } as IMediaProjection
        b.attachInterface(impl, IMediaProjection.Stub.DESCRIPTOR)
        return b
    }

    /** The consent dialog's result data, as MediaProjectionManager.getMediaProjection reads it. */
    fun consent() = Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder()) })

    fun projection(ctx: Context): MediaProjection =
        (ctx.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).getMediaProjection(-1, consent())!!
}

/** ImageReader as Robolectric has it, with its surface known to the stand-in display while the reader is open. */
@Implements(ImageReader::class)
class ShadowCaptureReader : ShadowImageReader() {
    private var mine: Surface? = null
    @Implementation override fun nativeGetSurface(): Surface =
        super.nativeGetSurface().also { if (mine == null) { mine = it; ScreenStandIn.surfaces.add(it) } }
    @Implementation override fun close() { mine?.let { ScreenStandIn.surfaces.remove(it) }; super.close() }
}

/** An acquired image's one plane: the stand-in screen's picture, RGBA bytes, each row padded by 32 bytes. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowCaptureImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject private lateinit var img: Any
    @Implementation fun nativeCreatePlanes(n: Int, fmt: Int, usage: Long): Any {
        val r = ReflectionHelpers.getField<ImageReader>(img, "this$0")
        val stride = r.width * 4 + 32
        val buf = ByteBuffer.allocate(stride * r.height)
        val px = ScreenStandIn.pixels(r.width, r.height)
        for (i in px.indices) {
            val v = px[i]; val o = (i / r.width) * stride + (i % r.width) * 4
            buf.put(o, (v shr 16).toByte()).put(o + 1, (v shr 8).toByte()).put(o + 2, v.toByte()).put(o + 3, (v ushr 24).toByte())
        }
        val cls = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val ctor = cls.declaredConstructors.first { it.parameterTypes.size == 4 }.apply { isAccessible = true }
        return java.lang.reflect.Array.newInstance(cls, 1).also { java.lang.reflect.Array.set(it, 0, ctor.newInstance(img, stride, 4, buf)) }
    }
}

/** A TextureView whose surface is always there; what is drawn into it is kept as [shown] (ARGB, [shownW] wide). */
@Implements(TextureView::class)
class ShadowScreenView : ShadowTextureView() {
    @Volatile var shown: IntArray? = null
    @Volatile var shownW = 0
    private var drawn: Bitmap? = null
    @Implementation fun isAvailable() = true
    @Implementation fun lockCanvas(dirty: Rect?): Canvas = object : Canvas() {
        override fun drawBitmap(b: Bitmap, src: Rect?, dst: Rect, p: Paint?) { drawn = b }
    }
    @Implementation fun unlockCanvasAndPost(c: Canvas) {
        val b = drawn ?: return
        shown = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        shownW = b.width
    }
}

/** Robolectric's codec, with the input surface an encoder hands the virtual display (ScreenSource's H.264 branch). */
@Implements(MediaCodec::class)
class ShadowSurfaceEncoder : ShadowMediaCodec() {
    @Implementation fun createInputSurface(): Surface = Surface(SurfaceTexture(false))
}
