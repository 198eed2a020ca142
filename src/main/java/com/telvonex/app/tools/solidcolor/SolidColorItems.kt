/*
 * The solid-colour screen's rows and labels: the hex field (the view model keeps the typed text and changes
 * the colour only on a valid parse), one slider per RGB channel, and the size, generate and result rows, which
 * hand the current values to SolidColorScreenSizeItem, SolidColorScreenGenerateItem and SolidColorResultItem.
 */
package com.telvonex.app.tools.solidcolor

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import kotlin.math.roundToInt

/**
 * The field shows the hex string passed in, not one rebuilt from the colour, so partial input such
 * as "#12" stays visible while typing.
 */
@Composable
internal fun HexInputItem(model: SolidColorViewModel, hex: String) {
    OutlinedTextField(
        value = hex,
        onValueChange = model::setHexInput,
        label = { Text("HEX（#RGB / #RRGGBB / #AARRGGBB）") },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
}

@Composable
internal fun SlidersItem(r: Int, g: Int, b: Int, model: SolidColorViewModel) {
    Column {
        // The list index doubles as the channel number handed to setChannel: 0 for R, 1 for G, 2
        // for B.
        listOf("R" to r, "G" to g, "B" to b).forEachIndexed { channel, (name, value) ->
            Text("$name：$value")
            Slider(
                value = value.toFloat(),
                onValueChange = { model.setChannel(channel, it.roundToInt()) },
                valueRange = 0f..255f,
            )
        }
    }
}

@Composable
internal fun LazyItemScope.SizeItem(model: SolidColorViewModel, width: Int, height: Int) {
    // rememberUpdatedState wraps width and height in State objects that are refreshed on each
    // recomposition, so SolidColorScreenSizeItem always reads the latest values.
    with(SolidColorScreenSizeItem(model, rememberUpdatedState(width), rememberUpdatedState(height))) { Content() }
}

@Composable
internal fun LazyItemScope.GenerateItem(model: SolidColorViewModel) {
    with(SolidColorScreenGenerateItem(model)) { Content() }
}

/**
 * Like SizeItem, this passes resultColor and color as updated State objects. The composable
 * returns whatever SolidColorResultItem returns.
 */
@Composable
internal fun LazyItemScope.ResultItem(bmp: Bitmap, model: SolidColorViewModel, resultColor: Int?, color: Int) =
    SolidColorResultItem(bmp, model, rememberUpdatedState(resultColor), rememberUpdatedState(color))

@Composable
internal fun RowScope.ButtonContent(label: String) = Text(label)

/**
 * Fixed labels for the generate button, the size preset chips and the width and height fields.
 */
@Composable
internal fun generateButtonLabel() = Text("生成纯色图")

@Composable
internal fun PresetChipLabel(preset: SolidColorViewModel.SizePreset) = Text(preset.label)

@Composable
internal fun widthLabel() = Text("宽（px）")

@Composable
internal fun heightLabel() = Text("高（px）")
