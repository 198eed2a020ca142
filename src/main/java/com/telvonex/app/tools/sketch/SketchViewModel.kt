/*
 * Holds the state of a photo-to-sketch screen. A picked image is decoded into source, generate
 * turns it into result using the current radius, and saveResult writes result to the gallery. Each
 * step runs in viewModelScope off the main thread and reports outcomes through messages. generate
 * returns without effect until source is set, and saveResult does the same until result exists.
 * busy is true only while a sketch is being computed.
 */
package com.telvonex.app.tools.sketch

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.core.util.IntentUtil
import com.telvonex.app.tools.qrcode.data.ImageSaver
import com.telvonex.app.tools.sketch.logic.ImageSketch

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SketchViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext

    private val _source = MutableStateFlow<Bitmap?>(null)
    val source: StateFlow<Bitmap?> = _source.asStateFlow()

    // 素描半径，范围 1~10。
    private val _radius = MutableStateFlow(3)
    val radius: StateFlow<Int> = _radius.asStateFlow()

    private val _result = MutableStateFlow<Bitmap?>(null)
    val result: StateFlow<Bitmap?> = _result.asStateFlow()

    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /**
     * There is no replay, so messages emitted while nothing collects are lost. The extra buffer
     * lets up to 8 queue for a slow collector.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    fun setRadius(value: Int) {
        // Out-of-range input is clamped, so 0 becomes 1 and 15 becomes 10.
        _radius.value = value.coerceIn(SketchValidator.MIN_RADIUS, SketchValidator.MAX_RADIUS)
    }

    // 在 IO 线程里把选中的图片解码成位图。
    fun setImage(uri: Uri) {
        viewModelScope.launch(Dispatchers.IO) {
            // 按原尺寸解码。
            val decoded = runCatching { decodeFullSize(uri) }
            val bmp = decoded.getOrNull()
            when {
                bmp != null -> withContext(Dispatchers.Main) {
                    // The previous result is cleared, so the screen never shows a sketch of the
                    // old image. The previous source is left to the garbage collector, since a
                    // running sketch or the screen may still read it.
                    _source.value = bmp
                    _result.value = null
                }
                decoded.exceptionOrNull() is OutOfMemoryError ->
                    _messages.emit("图片太大，内存不足")
                else -> _messages.emit("这张图读不出来，换一张试试")
            }
        }
    }

    // 在 Default 线程计算素描，期间 busy 为 true。
    fun generate() {
        val bmp = _source.value ?: return
        viewModelScope.launch(Dispatchers.Default) {
            _busy.value = true
            try {
                val w = bmp.width
                val h = bmp.height
                // Uses one Int per pixel, so a 4000x3000 photo needs 12 million entries (48 MB),
                // plus the output array and the new bitmap, which is why OutOfMemoryError is
                // caught.
                val pixels = IntArray(w * h)
                bmp.getPixels(pixels, 0, w, 0, 0, w, h)

                // The radius is read once when the work starts, so a later setRadius only affects
                // the next run.
                val out = ImageSketch.sketch(pixels, w, h, _radius.value)

                val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                result.setPixels(out, 0, w, 0, 0, w, h)
                withContext(Dispatchers.Main) { if (_source.value === bmp) _result.value = result }
            } catch (e: OutOfMemoryError) {
                _messages.emit("图片太大，内存不够，换张小图试试")
            } catch (e: Exception) {
                _messages.emit("生成失败：${e.message ?: "未知错误"}")
            } finally {
                _busy.value = false
            }
        }
    }

    // 在 IO 线程保存到相册。
    fun saveResult() {
        val bmp = _result.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                ImageSaver.saveToGallery(appContext, bmp, "sketch_${System.currentTimeMillis()}")
                _messages.emit("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                _messages.emit("保存失败：${e.message ?: "未知错误"}")
            }
        }
    }

    // 写入缓存文件（经 FileProvider 暴露），再打开系统分享面板。
    fun share(bitmap: Bitmap) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val uri = ImageSaver.writeShareFile(appContext, bitmap, "sketch_${System.currentTimeMillis()}")
                if (!IntentUtil.shareImage(appContext, uri, "分享素描")) _messages.emit("没有可分享的应用")
            } catch (e: Exception) {
                _messages.emit("分享失败：${e.message ?: "未知错误"}")
            }
        }
    }

    private fun decodeFullSize(uri: Uri): Bitmap? {
        val opts = BitmapFactory.Options().apply {
            inSampleSize = 1
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        return appContext.contentResolver.openInputStream(uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, opts)
        }
    }
}
