/*
 * Decodes the peer's video frames (the JPEGs CameraEngine sends) on its own thread and hands each picture to
 * onFrame there. push() keeps only the newest frame not yet taken, so a slow decoder skips frames instead of
 * falling behind; stop() ends the thread.
 */
package com.zalvoza.app

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class VideoRx(private val onFrame: (Bitmap) -> Unit) {
    private val q = LinkedBlockingQueue<ByteArray>()
    @Volatile private var dead = false

    init {
        thread(name = "video-rx", isDaemon = true) {
            while (!dead) {
                val b = q.poll(200, TimeUnit.MILLISECONDS) ?: continue
                val bmp = try { BitmapFactory.decodeByteArray(b, 0, b.size) } catch (_: Exception) { null }
                if (bmp != null && !dead) onFrame(bmp)
            }
        }
    }

    fun push(b: ByteArray) { if (dead) return; q.clear(); q.offer(b) }

    fun stop() { dead = true; q.clear() }
}
