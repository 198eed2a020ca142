/*
 * Thumbnails and video facts for received media (ChatPage's media cards, MediaViewer): a small in-memory cache
 * of thumbnails (at most 480 px on the long edge) loaded off the main thread, video durations remembered once
 * read, and a video's size and length.
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

object Thumbs {
    private const val EDGE = 480
    private val cache = LruCache<Uri, Bitmap>(64)
    private val durations = ConcurrentHashMap<Uri, Long>()
    private val ui = Handler(Looper.getMainLooper())

    fun get(uri: Uri): Bitmap? = cache.get(uri)

    /** Loads the thumbnail of an image or (kind [MediaKind.VIDEO]) a video's first frame; [cb] runs on the main thread, with null when it fails. */
    fun load(ctx: Context, uri: Uri, kind: Int, cb: (Bitmap?) -> Unit) {
        val app = ctx.applicationContext
        thread(isDaemon = true) {
            val b = try { if (kind == MediaKind.VIDEO) frame(app, uri) else image(app, uri) } catch (_: Exception) { null }
            if (b != null) cache.put(uri, b)
            ui.post { cb(b) }
        }
    }

    private fun image(ctx: Context, uri: Uri): Bitmap? {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, o) }
        var s = 1
        while (maxOf(o.outWidth, o.outHeight) / (s * 2) >= EDGE) s *= 2
        return ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = s }) }
    }

    private fun frame(ctx: Context, uri: Uri): Bitmap? {
        val r = MediaMetadataRetriever()
        try {
            r.setDataSource(ctx, uri)
            durations[uri] = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            val f = r.getFrameAtTime(0) ?: return null
            val k = EDGE.toFloat() / maxOf(f.width, f.height)
            return if (k >= 1f) f else Bitmap.createScaledBitmap(f, (f.width * k).toInt().coerceAtLeast(1), (f.height * k).toInt().coerceAtLeast(1), true)
        } finally { r.release() }
    }

    /** The video's length in ms once a thumbnail or its info has been read, else 0. */
    fun duration(uri: Uri): Long = durations[uri] ?: 0L

    /** "m:ss" */
    fun clock(ms: Long): String { val s = ms / 1000; return "%d:%02d".format(s / 60, s % 60) }

    /** ("W×H", length in ms) of a video; ("", 0) when it cannot be read. */
    fun videoInfo(ctx: Context, uri: Uri): Pair<String, Long> {
        val r = MediaMetadataRetriever()
        return try {
            r.setDataSource(ctx, uri)
            val w = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH) ?: ""
            val h = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT) ?: ""
            val d = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
            durations[uri] = d
            (if (w.isNotEmpty() && h.isNotEmpty()) "$w×$h" else "") to d
        } catch (_: Exception) { "" to 0L } finally { try { r.release() } catch (_: Exception) {} }
    }
}
