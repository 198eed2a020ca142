/*
 * Keeps the watermark inputs as state flows, loads the chosen picture at full resolution and draws
 * tiled, rotated text onto a copy of it. Setters clamp each value. generate reads the values once,
 * works on a background dispatcher and publishes the bitmap to result while busy is true.
 * saveResult stores the latest result, and outcomes are reported through messages.
 */
package com.telvonex.app.tools.watermark

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.tools.qrcode.data.ImageSaver
import com.telvonex.app.tools.watermark.logic.Watermark

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 图片水印的状态与逻辑。
 *
 * 输入：
 * - [setImage]：一张待加水印的图（原分辨率）。
 * - 文字、透明度、角度、字号、间距、颜色（由各 setter 更新）。
 *
 * 输出：[result]——带水印的成品图；[busy]；[messages]。
 *
 * 流程：选图 → 填文字 → 调各参数 → [generate] 拿到预览 → [saveResult] 存相册。
 */
class WatermarkViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    /** 原图。 */
    private val _source = MutableStateFlow<Bitmap?>(null)
    val source: StateFlow<Bitmap?> = _source.asStateFlow()

    /** 水印文字。 */
    private val _text = MutableStateFlow("")
    val text: StateFlow<String> = _text.asStateFlow()

    /** 透明度 0–255。 */
    private val _alpha = MutableStateFlow(125)
    val alpha: StateFlow<Int> = _alpha.asStateFlow()

    /** 角度 0–360。 */
    private val _angle = MutableStateFlow(30)
    val angle: StateFlow<Int> = _angle.asStateFlow()

    /** 字号（相对值 5–50）。 */
    private val _size = MutableStateFlow(20)
    val size: StateFlow<Int> = _size.asStateFlow()

    /** 间距（相对值 0–10）。 */
    private val _spacing = MutableStateFlow(4)
    val spacing: StateFlow<Int> = _spacing.asStateFlow()

    /** 文字颜色（默认白色）。 */
    private val _textColorArgb = MutableStateFlow(Color.WHITE)
    val textColorArgb: StateFlow<Int> = _textColorArgb.asStateFlow()

    /** 生成出来的成品图（预览用）。 */
    private val _result = MutableStateFlow<Bitmap?>(null)
    val result: StateFlow<Bitmap?> = _result.asStateFlow()

    /** 处理中。 */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Replay is zero, so a message emitted while no collector is present is lost. The buffer of 8
     * lets emit return without waiting on a slow collector.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    fun setText(value: String) { _text.value = value }

    /** 清空文字框，同时清掉旧结果。 */
    fun clearText() {
        _text.value = ""
        // The old preview was drawn with the old text, so it is dropped as well.
        _result.value = null
    }

    /**
     * Each setter clamps instead of rejecting: setAlpha(300) stores 255, and setSize(2) stores 5.
     */
    fun setAlpha(value: Int) { _alpha.value = value.coerceIn(0, 255) }
    fun setAngle(value: Int) { _angle.value = value.coerceIn(0, 360) }
    fun setSize(value: Int) { _size.value = value.coerceIn(5, 50) }
    fun setSpacing(value: Int) { _spacing.value = value.coerceIn(0, 10) }
    /**
     * Forces the top byte to 0xFF, so 0x00FF0000 becomes 0xFFFF0000 and transparency comes only
     * from the alpha setting.
     */
    fun setTextColor(argb: Int) { _textColorArgb.value = argb or 0xFF000000.toInt() }

    /** 读入图片，保留原分辨率供成品用。 */
    fun setImage(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // runCatching also catches OutOfMemoryError, which lets the message below tell an
            // image that is too large apart from one that cannot be read.
            val attempt = runCatching { decodeFullSize(uri) }
            val bmp = attempt.getOrNull()
            if (bmp == null) {
                _messages.emit(
                    if (attempt.exceptionOrNull() is OutOfMemoryError) "图片太大，内存不足" else "这张图读不出来，换一张试试"
                )
                return@launch
            }
            // The previous bitmap is replaced only after the new one decodes, so a failed pick
            // leaves the current image in place; it is left to the garbage collector, since a
            // running render or the screen may still read it.
            _source.value = bmp
            _result.value = null
        }
    }

    /** 按当前参数生成带水印预览（对原分辨率）。 */
    fun generate() {
        // Nothing happens when there is no image or the text is blank. The trimmed text is what
        // gets drawn.
        val src = _source.value ?: return
        val text = _text.value.trim()
        if (text.isEmpty()) return

        viewModelScope.launch(Dispatchers.Default) {
            _busy.value = true
            try {
                // Drawing on a mutable copy leaves the source untouched, so each generate starts
                // from the clean image.
                val out = src.copy(Bitmap.Config.ARGB_8888, true)
                val canvas = Canvas(out)

                val sizePx = Watermark.textSizePx(_size.value.toFloat(), src.width)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textSize = sizePx
                    textAlign = Paint.Align.CENTER
                    color = _textColorArgb.value
                    // Alpha is set after color because setting the color also replaces the paint's
                    // alpha.
                    alpha = _alpha.value
                }

                // 用文字的实际宽高算出平铺步长
                val bounds = Rect()
                paint.getTextBounds(text, 0, text.length, bounds)
                val stepX = Watermark.stepX(bounds.width().toFloat(), sizePx, _spacing.value.toFloat())
                val stepY = Watermark.stepY(bounds.height().toFloat(), sizePx, _spacing.value.toFloat())

                canvas.save()
                // The negative angle turns the canvas counter-clockwise about the image centre, so
                // an angle of 30 makes the rows rise to the right.
                canvas.rotate(
                    -_angle.value.toFloat(),
                    src.width / 2f,
                    src.height / 2f,
                )
                for (p in Watermark.tileGrid(src.width, src.height, stepX, stepY)) {
                    canvas.drawText(text, p.x, p.y, paint)
                }
                canvas.restore()

                if (_source.value === src) _result.value = out
            } catch (e: OutOfMemoryError) {
                _messages.emit("图片太大，内存不够，换张小图试试")
            } catch (e: Exception) {
                _messages.emit("生成失败：" + (e.message ?: "未知错误"))
            } finally {
                // Resetting in finally clears the busy flag on success and on either failure.
                _busy.value = false
            }
        }
    }

    fun saveResult() {
        val out = _result.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The millisecond timestamp gives each save its own file name.
                ImageSaver.saveToGallery(appContext, out, "watermark_" + System.currentTimeMillis())
                _messages.emit("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                _messages.emit("保存失败：" + (e.message ?: "未知错误"))
            }
        }
    }

    /** 原分辨率解码。 */
    private fun decodeFullSize(uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            // There is no downsampling: at 4 bytes per pixel, a 4000×3000 photo takes about 48 MB.
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        appContext.contentResolver.openInputStream(uri)?.use {
            // use closes the stream, and this return exits the function from inside it. The
            // function returns null when the URI cannot be opened or decoded.
            return BitmapFactory.decodeStream(it, null, opts)
        }
        return null
    }
}
