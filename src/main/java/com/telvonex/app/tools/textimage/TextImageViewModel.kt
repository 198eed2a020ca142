/*
 * Turns a picked image into a picture drawn with the characters of a user string, where each glyph
 * is colored by the source pixel it covers. setImage decodes the image off the main thread into
 * source and clears any old result. generate then reads source, text, font size and background
 * color, tiles glyphs over a same-size canvas and publishes result. saveResult writes that result
 * to the gallery. The busy flag and the one-shot messages flow report progress and errors, so a
 * result exists only after a successful setImage, non-empty text and generate.
 */
package com.telvonex.app.tools.textimage

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.tools.qrcode.data.ImageSaver
import com.telvonex.app.tools.textimage.logic.TextImage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 把一张图变成"用文字拼出来的字符画"。
 *
 * 思路：图铺成一格格，每格放文字里的一个字；每格字颜色取自原图那个位置。
 * 解码在 IO 线程跑，生成在子线程跑。
 */
class TextImageViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    // 原图（全尺寸解码）。所有颜色都从它采样。
    private val _source = MutableStateFlow<Bitmap?>(null)
    val source: StateFlow<Bitmap?> = _source.asStateFlow()

    private val _text = MutableStateFlow("TELVONEX")
    val text: StateFlow<String> = _text.asStateFlow()

    // 字号（像素）。越小字越密，图越清楚。范围 4~40。
    private val _fontSize = MutableStateFlow(16)
    val fontSize: StateFlow<Int> = _fontSize.asStateFlow()

    // 背景底色（夹在字缝里的主色）。默认白色。
    private val _backgroundArgb = MutableStateFlow(Color.WHITE)
    val backgroundArgb: StateFlow<Int> = _backgroundArgb.asStateFlow()

    private val _result = MutableStateFlow<Bitmap?>(null)
    val result: StateFlow<Bitmap?> = _result.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * With no replay, messages emitted while nobody collects are lost; the buffer of 8 only lets
     * emit return without waiting on slow collectors.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    /** 保存与分享所用的图片格式。 */
    val currentMime: String = "image/png"

    fun setText(value: String) {
        _text.value = value
    }

    /** 清空输入区：输入框清空，已生成的结果一并收掉（信息都空了结果就无效了）。 */
    fun clearText() {
        _text.value = ""
        _result.value = null
    }

    fun setFontSize(value: Int) {
        // Out-of-range input is clamped rather than rejected: 2 becomes 4 and 100 becomes 40.
        _fontSize.value = value.coerceIn(TextImageConstants.FONT_SIZE_MIN, TextImageConstants.FONT_SIZE_MAX)
    }

    /** 换背景底色。传入颜色的透明度原样保留，透明色即透明背景。 */
    fun setBackgroundColor(argb: Int) {
        // The color is stored as given, alpha included, e.g. 0x00000000 stays fully
        // transparent.
        _backgroundArgb.value = argb
    }

    /** 选好原图后调用：解码出一份用于算颜色的图。 */
    fun setImage(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // runCatching also catches OutOfMemoryError, which lets the check below tell it apart;
            // a null bitmap with no exception gets the generic unreadable message.
            val decoded = runCatching { decodeFullSize(uri) }
            val bitmap = decoded.getOrNull()
            if (bitmap == null) {
                _messages.emit(
                    if (decoded.exceptionOrNull() is OutOfMemoryError) "图片太大，内存不足"
                    else "这张图读不出来，换一张试试"
                )
            } else {
                // The result is cleared because it was drawn from the previous image. The old
                // source is left to the garbage collector, since a running render may still read it.
                _source.value = bitmap
                _result.value = null
            }
        }
    }

    fun generate() {
        // Returns silently, with no message, when there is no image or the text is empty; later
        // settings are read inside the coroutine.
        val src = _source.value ?: return
        val text = _text.value
        if (text.isEmpty()) return

        viewModelScope.launch(Dispatchers.Default) {
            _busy.value = true
            try {
                val w = src.width
                val h = src.height
                // Output has the source's pixel size, so cell coordinates map one-to-one onto
                // source pixels.
                val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(out)

                // 底色填满字之间的空隙。
                canvas.drawColor(_backgroundArgb.value)

                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = _fontSize.value.toFloat()
                    style = Paint.Style.FILL
                }
                val metrics = paint.fontMetrics
                // ascent is negative, so with ascent -15 and descent 4 a cell is 19 px tall and
                // the baseline sits 15 px below its top.
                val cellH = metrics.descent - metrics.ascent      // 行高
                val baselineInCell = -metrics.ascent              // 从格子顶到基线
                // Every cell uses the first character's width, whatever the later characters
                // measure.
                val cellW = paint.measureText(text[0].toString()) // 按第一个字的字宽定格子

                // 预先读出原图像素，按格子坐标采样——避免每个字都从 Bitmap 取值。
                val pixels = IntArray(w * h)
                // Stride w fills the array row by row, which is why a pixel at (x, y) is found at
                // y * w + x.
                src.getPixels(pixels, 0, w, 0, 0, w, h)

                TextImage.cells(w, h, cellH, cellW, text.length).forEach { cell ->
                    paint.color = pixels[cell.sampleY * w + cell.sampleX]
                    // 这个字贴在它所属的格子上。
                    canvas.drawText(text[cell.charIndex].toString(),
                        cell.x, cell.y + baselineInCell, paint)
                }

                if (_source.value === src) _result.value = out
            } catch (e: OutOfMemoryError) {
                _messages.emit("图片太大，内存不够，换张小图试试")
            } catch (e: Exception) {
                _messages.emit("生成失败：${e.message ?: "未知错误"}")
            } finally {
                _busy.value = false
            }
        }
    }

    fun saveResult() {
        val bitmap = _result.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The millisecond timestamp gives each save a distinct name.
                ImageSaver.saveToGallery(appContext, bitmap, "textimage_${System.currentTimeMillis()}")
                _messages.emit("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                _messages.emit("保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    /** 全量解码原图，不做下采样。 */
    private fun decodeFullSize(uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            // No downscaling: a 4000x3000 image takes 48,000,000 bytes here, and generate
            // allocates another bitmap and an int array of the same size.
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A null stream makes this return null, which setImage reports as unreadable; use closes
        // the stream.
        return appContext.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        }
    }

    companion object {
        /** 相册里的保存目录（Pictures/ 下）。 */
        const val SAVE_FOLDER = ImageSaver.GALLERY_FOLDER
    }
}
