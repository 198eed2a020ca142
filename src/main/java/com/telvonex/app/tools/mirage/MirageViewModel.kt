/*
 * Keeps a surface picture, a hidden picture, a blend factor and the blended result as read-only
 * flows. Picking a picture decodes it at full size on the IO dispatcher and clears the old result.
 * generate scales the hidden picture to the surface size and hands both pixel arrays, with the
 * factor, to MirageTank.blend. saveResult writes the result to the gallery, and failures or
 * confirmations go out as one-shot messages.
 */
package com.telvonex.app.tools.mirage

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.tools.mirage.logic.MirageTank
import com.telvonex.app.tools.qrcode.data.ImageSaver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** 隐藏图制作的状态与图像处理。 */
class MirageViewModel(application: Application) : AndroidViewModel(application) {
  private val appContext = application.applicationContext

  // 两张原始大图：surface=表图，hidden=里图。
  private val _surface = MutableStateFlow<Bitmap?>(null)
  val surface: StateFlow<Bitmap?> = _surface.asStateFlow()
  private val _hidden = MutableStateFlow<Bitmap?>(null)
  val hidden: StateFlow<Bitmap?> = _hidden.asStateFlow()

  private val _factor = MutableStateFlow(1f)
  val factor: StateFlow<Float> = _factor.asStateFlow()

  private val _result = MutableStateFlow<Bitmap?>(null)
  val result: StateFlow<Bitmap?> = _result.asStateFlow()

  private val _busy = MutableStateFlow(false)
  val busy: StateFlow<Boolean> = _busy.asStateFlow()

  /**
   * Messages are not replayed, so one sent while nothing collects is lost; the 8-slot buffer lets
   * emit return without waiting for a slow collector.
   */
  private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
  val messages: SharedFlow<String> = _messages.asSharedFlow()

  // 强度限制在 0~1。
  fun setFactor(value: Float) { _factor.value = value.coerceIn(0f, 1f) }
  fun setSurface(uri: Uri) = loadImage(uri, isSurface = true)
  fun setHidden(uri: Uri) = loadImage(uri, isSurface = false)

  private fun loadImage(uri: Uri, isSurface: Boolean) {
    viewModelScope.launch(Dispatchers.IO) {
      // 按原尺寸解码，内存不足或读取失败时提示。
      val decoded = runCatching { decodeFullSize(uri) }
      val bmp = decoded.getOrNull()
      if (bmp != null) {
        if (isSurface) _surface.value = bmp else _hidden.value = bmp
        // A new picture makes the old blend stale, so the result is cleared and generate must run
        // again.
        _result.value = null
        return@launch
      }
      // runCatching catches every Throwable, including OutOfMemoryError, so that case lands here
      // and gets its own message.
      val msg = if (decoded.exceptionOrNull() is OutOfMemoryError) "图片太大，内存不足" else "图片读取失败，换一张试试"
      _messages.emit(msg)
    }
  }

  // 按当前强度把表图与里图逐像素混合成结果图。
  fun generate() {
    // Both pictures must be loaded; otherwise generate does nothing and busy stays false.
    val surfaceBmp = _surface.value ?: return
    val hiddenBmp = _hidden.value ?: return
    viewModelScope.launch(Dispatchers.Default) {
      _busy.value = true
      try {
        // The surface picture fixes the output size: a 1080×1920 surface with a 720×720 hidden
        // picture gives a 1080×1920 result, with the hidden picture stretched.
        val w = surfaceBmp.width; val h = surfaceBmp.height
        // hidden 与 surface 尺寸不同时拉伸对齐。
        val hidScaled = if (hiddenBmp.width == w && hiddenBmp.height == h) hiddenBmp else
          Bitmap.createScaledBitmap(hiddenBmp, w, h, true)
        val surfacePixels = IntArray(w * h)
        surfaceBmp.getPixels(surfacePixels, 0, w, 0, 0, w, h)
        val hiddenPixels = IntArray(w * h)
        hidScaled.getPixels(hiddenPixels, 0, w, 0, 0, w, h)
        val blendedPx = MirageTank.blend(surfacePixels, hiddenPixels, _factor.value)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        out.setPixels(blendedPx, 0, w, 0, 0, w, h)
        _result.value = out
      } catch (e: OutOfMemoryError) {
        _messages.emit("图片太大，内存不够，换张小图试试")
      } catch (e: Exception) {
        _messages.emit("生成失败：${e.message ?: "未知错误"}")
      } finally { _busy.value = false }
    }
  }

  fun saveResult() {
    val bmp = _result.value ?: return
    viewModelScope.launch(Dispatchers.IO) {
      try {
        ImageSaver.saveToGallery(appContext, bmp, "mirage_${System.currentTimeMillis()}")
        _messages.emit("已保存到相册 Pictures/瞬流")
      } catch (e: Exception) {
        _messages.emit("保存失败：${e.message ?: "未知错误"}")
      }
    }
  }

  // 按原尺寸解码；打不开或解码失败时返回 null。
  private fun decodeFullSize(uri: Uri): Bitmap? {
    val opts = BitmapFactory.Options().apply {
      // inSampleSize 1 decodes every pixel at 4 bytes each, so a 4000×3000 photo takes about 48
      // MB.
      inSampleSize = 1
      inPreferredConfig = Bitmap.Config.ARGB_8888
    }
    // If the resolver returns no stream, the result is null, and loadImage reports that as a read
    // failure.
    return appContext.contentResolver.openInputStream(uri)?.use {
      BitmapFactory.decodeStream(it, null, opts)
    }
  }
}
