/*
 * The watermark screen's rows: the text field (with a clear button that also drops the old result), one
 * slider row per numeric setting (each setter clamps), the text colour row, and the generate and result rows,
 * which hand the current values to WatermarkButton and WatermarkResultItem.
 */
package com.telvonex.app.tools.watermark

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import com.telvonex.app.core.ui.ColorPickerRow
import kotlin.math.roundToInt

@Composable
internal fun TextItem(vm: WatermarkViewModel, text: String) {
    OutlinedTextField(
        value = text,
        onValueChange = vm::setText,
        label = { Text("水印文字") },
        trailingIcon = {
            if (text.isNotEmpty()) IconButton(onClick = vm::clearText) { Icon(Icons.Filled.Clear, contentDescription = "清空文字") }
        },
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
private fun SliderRow(label: String, value: Int, range: IntRange, onChange: (Int) -> Unit) {
    Column {
        Text("$label：$value")
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
        )
    }
}

@Composable
internal fun AlphaItem(vm: WatermarkViewModel, alpha: Int) = SliderRow("透明度", alpha, 0..255, vm::setAlpha)

@Composable
internal fun AngleItem(vm: WatermarkViewModel, angle: Int) = SliderRow("角度", angle, 0..360, vm::setAngle)

@Composable
internal fun SizeItem(vm: WatermarkViewModel, size: Int) = SliderRow("字号", size, 5..50, vm::setSize)

@Composable
internal fun SpacingItem(vm: WatermarkViewModel, spacing: Int) = SliderRow("间距", spacing, 0..10, vm::setSpacing)

@Composable
internal fun ColorItem(vm: WatermarkViewModel, textColor: Int) =
    ColorPickerRow(title = "文字颜色", colorValue = textColor, onColorChange = vm::setTextColor)

@Composable
internal fun LazyItemScope.GenerateItem(vm: WatermarkViewModel, source: Bitmap?, text: String, busy: Boolean) {
    with(WatermarkButton(vm, rememberUpdatedState(busy), rememberUpdatedState(source), rememberUpdatedState(text))) { Content() }
}

@Composable
internal fun LazyItemScope.ResultItem(bmp: Bitmap, vm: WatermarkViewModel) {
    with(WatermarkResultItem(bmp, vm)) { Content() }
}
