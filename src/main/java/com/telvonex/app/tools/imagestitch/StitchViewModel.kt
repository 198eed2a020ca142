/*
 * Keeps the stitching screen's state in flows: decoded bitmaps, direction, gap, the stitched
 * result, a busy flag and one-shot messages. addUris decodes images off the main thread and
 * appends them, and removeAt and clearAll recycle the bitmaps they drop. Any change to the list
 * clears the result, so generate must run again before saveResult has anything to save.
 */
package com.telvonex.app.tools.imagestitch

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvonex.app.tools.imagestitch.logic.ImageStitch
import com.telvonex.app.tools.qrcode.data.ImageSaver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class StitchViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext

    private val _images = MutableStateFlow<List<Bitmap>>(emptyList())
    val images: StateFlow<List<Bitmap>> = _images.asStateFlow()

    private val _direction = MutableStateFlow(ImageStitch.Direction.HORIZONTAL)
    val direction: StateFlow<ImageStitch.Direction> = _direction.asStateFlow()

    private val _gap = MutableStateFlow(0)
    val gap: StateFlow<Int> = _gap.asStateFlow()

    private val _result = MutableStateFlow<Bitmap?>(null)
    val result: StateFlow<Bitmap?> = _result.asStateFlow()

    private var generateJob: Job? = null

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * With no replay, messages emitted while nothing collects are dropped, and the buffer of 8
     * lets emit return without waiting on a slow collector.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    fun setDirection(value: ImageStitch.Direction) { _direction.value = value }

    /**
     * Clamps to 0..20, so 35 becomes 20 and -3 becomes 0.
     */
    fun setGap(value: Int) { _gap.value = value.coerceIn(0, 20) }

    fun addUris(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch(Dispatchers.IO) {
            var failed = false
            // A null stream or a decode failure drops the URI, so decoded can be shorter than
            // uris; an OutOfMemoryError also sets failed.
            val decoded = uris.mapNotNull { uri ->
                try {
                    decodeFullSize(uri)
                } catch (oom: OutOfMemoryError) {
                    failed = true
                    null
                } catch (_: Throwable) {
                    null
                }
            }
            // The memory message takes priority over the skipped count, so each batch sends at
            // most one message.
            if (failed) {
                _messages.emit("图片太大，内存不足")
            } else if (decoded.size < uris.size) {
                _messages.emit("有 ${uris.size - decoded.size} 张图读不出来，已跳过")
            }
            // Images that did decode are appended even when others failed, and the old result is
            // cleared because it no longer matches the list.
            withContext(Dispatchers.Main) {
                _images.value = _images.value + decoded
                _result.value = null
            }
        }
    }

    private fun recycleLater(bitmaps: List<Bitmap>) {
        val job = generateJob
        if (job == null || !job.isActive) {
            bitmaps.forEach { it.recycle() }
            return
        }
        viewModelScope.launch {
            job.join()
            bitmaps.forEach { it.recycle() }
        }
    }

    fun removeAt(index: Int) {
        val cur = _images.value.toMutableList()
        if (index !in cur.indices) return
        recycleLater(listOf(cur.removeAt(index)))
        _images.value = cur
        _result.value = null
    }

    fun clearAll() {
        recycleLater(_images.value)
        _images.value = emptyList()
        _result.value = null
    }

    fun generate() {
        // The list is read before launching, and with fewer than two images nothing happens and no
        // message is sent.
        val imgs = _images.value
        if (imgs.size < 2) return
        generateJob = viewModelScope.launch(Dispatchers.Default) {
            _busy.value = true
            try {
                val sizes = imgs.map { ImageStitch.Size(it.width, it.height) }
                // A null layout becomes an IllegalStateException, which the Exception handler
                // reports as a failure message.
                val layout = ImageStitch.layout(sizes, _direction.value, _gap.value)
                    ?: error("至少选 2 张图")
                val merged = Bitmap.createBitmap(
                    layout.output.width, layout.output.height,
                    Bitmap.Config.ARGB_8888
                )
                val canvas = Canvas(merged)
                // The white fill shows through the gaps between images.
                canvas.drawColor(android.graphics.Color.WHITE)
                imgs.forEachIndexed { i, bmp ->
                    val p = layout.placements[i]
                    // A null source rect draws the whole bitmap scaled into the placement's rect,
                    // and placements share the index order of imgs.
                    canvas.drawBitmap(
                        bmp, null,
                        Rect(p.x, p.y, p.x + p.width, p.y + p.height),
                        null
                    )
                }
                withContext(Dispatchers.Main) {
                    if (_images.value === imgs) _result.value = merged
                }
            } catch (oom: OutOfMemoryError) {
                _messages.emit("图片太大，内存不够，换张小图试试")
            } catch (e: Exception) {
                _messages.emit("生成失败：${e.message ?: "未知错误"}")
            } finally {
                // Runs on success and on both failure paths, so busy never stays true.
                _busy.value = false
            }
        }
    }

    fun saveResult() {
        val bmp = _result.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ImageSaver.saveToGallery(appContext, bmp, "stitch_${System.currentTimeMillis()}")
                _messages.emit("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                _messages.emit("保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    // 解码原图全分辨率
    private fun decodeFullSize(uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            // Without downsampling, ARGB_8888 uses 4 bytes per pixel, so a 4000x3000 photo needs
            // about 48 MB.
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        appContext.contentResolver.openInputStream(uri)?.use { input ->
            return BitmapFactory.decodeStream(input, null, opts)
        }
        // Reached when openInputStream returns null, which the caller counts as a skipped image.
        return null
    }
}
