/*
 * Decodes a picked image Uri on the IO dispatcher, publishes the bitmap, then runs Palette on the
 * Default dispatcher to produce labeled, deduplicated swatches ranked by ThemeColor. Results reach
 * the screen through StateFlows, while failures in either step surface as one-shot messages
 * instead of exceptions.
 */
package com.telvonex.app.tools.imagecolor

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.palette.graphics.Palette
import com.telvonex.app.tools.imagecolor.logic.ThemeColor
import com.telvonex.app.tools.imagecolor.logic.ThemeColor.ThemeSwatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicInteger

/**
 * 图片取色 ViewModel。
 *
 * 用应用 context 读 contentResolver。图片在 IO 调度器解码（避免阻塞主线程），Palette 在 Default 调度器取色。
 */
class ImageColorViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    /** 当前解码好的原图 Bitmap；null=尚未选图。 */
    private val _bitmap = MutableStateFlow<Bitmap?>(null)
    val bitmap: StateFlow<Bitmap?> = _bitmap.asStateFlow()

    /** 取出的主题色（已排序）；空=尚未取色或取色无果。 */
    private val _swatches = MutableStateFlow<List<ThemeSwatch>>(emptyList())
    val swatches: StateFlow<List<ThemeSwatch>> = _swatches.asStateFlow()

    /** 取色进行中。 */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** 一次性消息（解码/取色失败提示）。 */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** 最近一次取色的序号；只有最新一次的结果会写入状态。 */
    private val extractGeneration = AtomicInteger(0)

    /**
     * 加载图片：IO 调度器解码 → 更新 _bitmap 并取色。
     *
     * 不主动缩放。OOM 单独给专属文案。
     */
    fun setImage(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val result = runCatching { decodeFullSize(uri) }
            val bmp = result.getOrNull()
            if (bmp == null) {
                // runCatching also catches Errors, so an OutOfMemoryError gets its own
                // out-of-memory text. A null result (the stream could not be opened or the data
                // could not be decoded) or any other failure gets the generic read-failure text.
                val oom = result.exceptionOrNull() is OutOfMemoryError
                _messages.emit(if (oom) "图片太大，内存不足" else "图片读取失败，换一张试试")
                return@launch
            }
            // The bitmap is published before extraction starts, so the image shows while its
            // colors are still being computed.
            _bitmap.value = bmp
            extractColors(bmp)
        }
    }

    private fun extractColors(bitmap: Bitmap) {
        val gen = extractGeneration.incrementAndGet()
        viewModelScope.launch(Dispatchers.Default) {
            // busy is raised only inside this coroutine, so it stays false during the decode in
            // setImage.
            _busy.value = true
            try {
                val palette = Palette.from(bitmap).generate()
                val raw = listOf(
                    palette.vibrantSwatch?.let { ThemeSwatch("活力色", ThemeColor.formatHex(it.rgb), it.population) },
                    palette.darkVibrantSwatch?.let { ThemeSwatch("深活力色", ThemeColor.formatHex(it.rgb), it.population) },
                    palette.lightVibrantSwatch?.let { ThemeSwatch("浅活力色", ThemeColor.formatHex(it.rgb), it.population) },
                    palette.mutedSwatch?.let { ThemeSwatch("柔和色", ThemeColor.formatHex(it.rgb), it.population) },
                    palette.darkMutedSwatch?.let { ThemeSwatch("深柔和色", ThemeColor.formatHex(it.rgb), it.population) },
                    palette.lightMutedSwatch?.let { ThemeSwatch("浅柔和色", ThemeColor.formatHex(it.rgb), it.population) },
                    palette.dominantSwatch?.let { ThemeSwatch("主色", ThemeColor.formatHex(it.rgb), it.population) },
                )
                // distinctBy keeps the first swatch per hex in the listed order, so when the
                // dominant color shares a hex value with the vibrant one, only the vibrant-labeled
                // entry survives.
                val filtered = raw.filterNotNull().distinctBy { it.hex }
                val sorted = ThemeColor.rankSwatches(filtered)
                if (gen != extractGeneration.get()) return@launch
                // An empty result still overwrites the previous image's swatches, clearing the
                // list.
                _swatches.value = sorted
                if (filtered.isEmpty()) {
                    _messages.emit("这张图取不到主题色，换一张试试")
                }
            } catch (e: Exception) {
                _messages.emit("取色失败：${e.message ?: "未知错误"}")
            } finally {
                // Runs on success, on a handled failure and on cancellation; only the latest
                // extraction resets busy.
                if (gen == extractGeneration.get()) _busy.value = false
            }
        }
    }

    /** 全尺寸解码（OOM 直接抛给调用方分类）。 */
    private fun decodeFullSize(uri: Uri): Bitmap? {
        val options = BitmapFactory.Options().apply {
            // There is no subsampling, so a 4000×3000 image decodes to 4000 × 3000 × 4 =
            // 48,000,000 bytes at ARGB_8888.
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // use closes the stream even if decoding throws, and a null stream makes the whole call
        // return null.
        return appContext.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
    }
}
