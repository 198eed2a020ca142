/*
 * Holds the editable state for making a solid-color image: the color, its hex text kept in step,
 * the width and height, the last bitmap and the color it was made with. Setters update these
 * flows. generate builds the bitmap off the main thread from the current values, and saveResult
 * writes the last result to the gallery. Confirmations and errors go out as one-shot messages.
 */
package com.telvonex.app.tools.solidcolor

import android.app.Application
import android.graphics.Bitmap

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.tools.qrcode.data.ImageSaver
import com.telvonex.app.tools.solidcolor.logic.SolidColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class SolidColorViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext

    // 当前颜色（ARGB）
    private val _color = MutableStateFlow(0xFF2196F3.toInt())
    val color: StateFlow<Int> = _color.asStateFlow()

    // 十六进制输入框文本
    private val _hexInput = MutableStateFlow("#2196F3")
    val hexInput: StateFlow<String> = _hexInput.asStateFlow()

    // 宽高（默认值）
    private val _width = MutableStateFlow(1080)
    val width: StateFlow<Int> = _width.asStateFlow()

    private val _height = MutableStateFlow(1080)
    val height: StateFlow<Int> = _height.asStateFlow()

    // 生成结果
    private val _result = MutableStateFlow<Bitmap?>(null)
    val result: StateFlow<Bitmap?> = _result.asStateFlow()

    // 结果对应的颜色
    private val _resultColor = MutableStateFlow<Int?>(null)
    val resultColor: StateFlow<Int?> = _resultColor.asStateFlow()

    /**
     * Up to eight messages buffer without suspending the emitter. Nothing is replayed, so messages
     * emitted while nothing collects are lost.
     */
    private val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages.asSharedFlow()

    // 常用尺寸预设
    data class SizePreset(val label: String, val width: Int, val height: Int)

    val presets = listOf(
        SizePreset("正方形 1080×1080", 1080, 1080),
        SizePreset("横屏 1920×1080", 1920, 1080),
        SizePreset("竖屏 1080×1920", 1080, 1920),
        SizePreset("头像 512×512", 512, 512),
        SizePreset("手机壁纸 1080×2048", 1080, 2048)
    )

    fun setColor(argb: Int) {
        // Alpha is forced to 0xFF, so the color is always opaque. For example, 0x002196F3 becomes
        // 0xFF2196F3.
        _color.value = argb or 0xFF000000.toInt()
        _hexInput.value = SolidColor.toHex(_color.value)
    }

    fun setHexInput(value: String) {
        // The text is stored as typed even when it doesn't parse. The color changes only on a
        // successful parse, so the last valid color stays meanwhile.
        _hexInput.value = value
        val parsed = SolidColor.parseHex(value)
        if (parsed != null) {
            _color.value = parsed
        }
    }

    // 通道调节：channel 0=R, 1=G, 2=B
    fun setChannel(channel: Int, value: Int) {
        val cur = _color.value
        // Only the chosen channel is replaced, and the other two come from the current color. For
        // example, 0xFF2196F3 with channel 1 set to 0 gives 0xFF2100F3. A channel outside 0..2
        // changes nothing.
        val r = if (channel == 0) value else (cur shr 16) and 0xFF
        val g = if (channel == 1) value else (cur shr 8) and 0xFF
        val b = if (channel == 2) value else cur and 0xFF
        _color.value = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        _hexInput.value = SolidColor.toHex(_color.value)
    }

    fun applyPreset(preset: SizePreset) {
        _width.value = preset.width
        _height.value = preset.height
    }

    fun setWidth(value: String) {
        // Non-numeric or empty text leaves the previous width unchanged.
        val w = value.toIntOrNull() ?: return
        _width.value = SolidColor.clampSide(w)
    }

    fun setHeight(value: String) {
        val h = value.toIntOrNull() ?: return
        _height.value = SolidColor.clampSide(h)
    }

    fun generate() {
        viewModelScope.launch(Dispatchers.Default) {
            try {
                // The sizes are clamped again here because applyPreset stores sizes without
                // clamping.
                val w = SolidColor.clampSide(_width.value)
                val h = SolidColor.clampSide(_height.value)
                val c = _color.value
                val pixels = SolidColor.makePixels(w, h, c)
                val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
                bmp.setPixels(pixels, 0, w, 0, 0, w, h)
                // resultColor is set before result, so a new bitmap never appears with a stale
                // color. It is the color captured above and filled into the bitmap.
                _resultColor.value = c
                _result.value = bmp
            } catch (e: OutOfMemoryError) {
                _messages.emit("尺寸太大，内存不够，换小一点的尺寸")
            } catch (e: Exception) {
                _messages.emit("生成失败：${e.message ?: "未知错误"}")
            }
        }
    }

    fun saveResult() {
        // With nothing generated yet, the call returns silently without a message.
        val bmp = _result.value ?: return
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The current time in milliseconds gives each save a distinct file name.
                ImageSaver.saveToGallery(appContext, bmp, "solid_${System.currentTimeMillis()}")
                _messages.emit("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                _messages.emit("保存失败：${e.message ?: "未知错误"}")
            }
        }
    }
}
