/*
 * Holds the state of a blur screen. A picked image is decoded at full size on the IO dispatcher
 * into source. generate blurs that image's pixels with ImageBlur at the current radius on the
 * Default dispatcher and publishes the new bitmap as result, and saveResult writes result to the
 * gallery. Errors and confirmations go out as strings on messages. Setting a new image clears
 * result, and generate or saveResult return without doing anything until their input exists.
 */
package com.telvonex.app.tools.blur

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvonex.app.tools.blur.logic.ImageBlur
import com.telvonex.app.tools.qrcode.data.ImageSaver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BlurViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Context = application.applicationContext

    private val _source = MutableStateFlow<Bitmap?>(null)
    val source: StateFlow<Bitmap?> = _source.asStateFlow()

    private val _radius = MutableStateFlow(10)
    val radius: StateFlow<Int> = _radius.asStateFlow()

    private val _result = MutableStateFlow<Bitmap?>(null)
    val result: StateFlow<Bitmap?> = _result.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * Up to eight messages can queue for a slow collector before emit suspends; with no collector
     * they are dropped, since there is no replay.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    fun setRadius(value: Int) {
        // Values are clamped, so 40 stores 25 and -3 stores 0.
        _radius.value = value.coerceIn(0, 25)
    }

    fun setImage(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // runCatching catches Throwable, so an OutOfMemoryError becomes a message instead of a
            // crash; a null decode takes the generic-message branch.
            val outcome = runCatching { decodeFullSize(uri) }
            val decoded = outcome.getOrNull()
            if (decoded == null) {
                val err = outcome.exceptionOrNull()
                _messages.emit(
                    if (err is OutOfMemoryError) "图片太大，内存不足"
                    else "这张图读不出来，换一张试试",
                )
                return@launch
            }
            // The old result is cleared because it came from the previous image. The old source is
            // left to the garbage collector, since a running blur or the screen may still read it.
            _source.value = decoded
            _result.value = null
        }
    }

    fun generate() {
        val src = _source.value ?: return
        viewModelScope.launch(Dispatchers.Default) {
            _busy.value = true
            try {
                val w = src.width
                val h = src.height
                // The buffer holds w*h ints, so a 4000x3000 image needs 12 million ints (48 MB),
                // the usual source of the OutOfMemoryError below.
                val pixels = IntArray(w * h)
                src.getPixels(pixels, 0, w, 0, 0, w, h)
                val blurred = ImageBlur.blur(pixels, w, h, _radius.value)
                val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                out.setPixels(blurred, 0, w, 0, 0, w, h)
                if (_source.value === src) _result.value = out
            } catch (e: OutOfMemoryError) {
                _messages.emit("图片太大，内存不够，换张小图试试")
            } catch (e: Exception) {
                _messages.emit("生成失败：${e.message ?: "未知错误"}")
            } finally {
                // This runs after either catch too, so busy never stays stuck at true.
                _busy.value = false
            }
        }
    }

    fun saveResult() {
        val out = _result.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Current milliseconds in the name keep repeated saves from sharing a name.
                ImageSaver.saveToGallery(appContext, out, "blur_${System.currentTimeMillis()}")
                _messages.emit("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                _messages.emit("保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    private fun decodeFullSize(uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            // A sample size of 1 means no downscaling, and ARGB_8888 matches the bitmap that
            // generate creates.
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // A null stream makes this return null, and use closes the stream after decoding.
        return appContext.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, opts)
        }
    }
}
