/*
 * Holds a picked image, a corner-radius percentage and the rounded result as observable state, and
 * turns them into a saved picture. setImage decodes the chosen Uri at full size on the IO
 * dispatcher, replacing the previous source. generate then reads the source's pixels on the
 * Default dispatcher, passes them to RoundedCorner.apply with a radius derived from the
 * percentage, and publishes a new bitmap. saveResult writes that bitmap to the gallery. Errors and
 * confirmations go out once each on messages, while busy is raised only during generation.
 */
package com.telvonex.app.tools.roundpic

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.tools.qrcode.data.ImageSaver
import com.telvonex.app.tools.roundpic.logic.RoundedCorner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class RoundPicViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    private val _source = MutableStateFlow<Bitmap?>(null)
    val source: StateFlow<Bitmap?> = _source.asStateFlow()

    /** 圆角半径 = 短边 * 百分比 / 100 的滑块值（0-50），默认 10 */
    private val _radiusPercent = MutableStateFlow(10)
    val radiusPercent: StateFlow<Int> = _radiusPercent.asStateFlow()

    private val _result = MutableStateFlow<Bitmap?>(null)
    val result: StateFlow<Bitmap?> = _result.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    fun setRadiusPercent(value: Int) {
        // Clamps so the radius never exceeds half the shorter side; for example, 80 becomes 50 and
        // -5 becomes 0.
        _radiusPercent.value = value.coerceIn(0, 50)
    }

    /** 加载用户选的图：全尺寸保留（不做二次采样）。 */
    fun setImage(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            val decoded = runCatching { decodeFullSize(uri) }
            val bmp = decoded.getOrNull()
            if (bmp == null) {
                if (decoded.exceptionOrNull() is OutOfMemoryError) _messages.emit("图片太大，内存不足")
                else _messages.emit("这张图读不出来，换一张试试")
            } else {
                // Result is cleared so it never shows a rounding of a different image. The old source
                // is left to the garbage collector, since a running rounding or the screen may still
                // read it.
                _source.value = bmp
                _result.value = null
            }
        }
    }

    /** 按当前百分比对全尺寸像素做圆角，结果写入 result。 */
    fun generate() {
        val src = _source.value ?: return
        viewModelScope.launch(Dispatchers.Default) {
            _busy.value = true
            try {
                val w = src.width
                val h = src.height
                // Uses integer math, so a 1200×800 image at 10 gives 800 * 10 / 100 = 80 px. The
                // percentage is read when the coroutine runs.
                val radiusPx = minOf(w, h) * _radiusPercent.value / 100
                val pixels = IntArray(w * h)
                src.getPixels(pixels, 0, w, 0, 0, w, h)
                val out = RoundedCorner.apply(pixels, w, h, radiusPx)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bmp.setPixels(out, 0, w, 0, 0, w, h)
                if (_source.value === src) _result.value = bmp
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
        val bmp = _result.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ImageSaver.saveToGallery(appContext, bmp, "roundpic_${System.currentTimeMillis()}")
                _messages.emit("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                _messages.emit("保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    private fun decodeFullSize(uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            // An inSampleSize of 1 keeps every pixel, and ARGB_8888 asks for four bytes per pixel,
            // including alpha.
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // Returns null when the resolver gives no stream or the decoder cannot read the data, and
        // setImage reports both cases as unreadable.
        return appContext.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
    }
}
