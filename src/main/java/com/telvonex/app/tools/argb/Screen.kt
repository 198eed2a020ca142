/*
 * Lets the user build an ARGB color with four channel sliders or a hex string, then previews,
 * copies or shares it. The four channels live as floats in saveable state, and each recomposition
 * rounds them into one ArgbColor that feeds the preview, the copy row and the isLight flag. Hex
 * text flows one way into the channels: a parsed value overwrites all four, while a failed parse
 * only sets an error text. ChannelSlider passes raw slider floats back, and the screen stores them
 * unrounded.
 */
package com.telvonex.app.tools.argb

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.core.util.IntentUtil
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.argb.logic.ArgbColor
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

// ── 主界面 ────────────────────────────────────────────────

@Composable
fun ArgbScreen(ctx: ToolContext) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Channels start at an opaque 255, 244, 67, 54, and rememberSaveable keeps them across
    // configuration changes.
    val alphaState = rememberSaveable { mutableFloatStateOf(255f) }
    val redState   = rememberSaveable { mutableFloatStateOf(244f) }
    val greenState = rememberSaveable { mutableFloatStateOf(67f) }
    val blueState  = rememberSaveable { mutableFloatStateOf(54f) }
    var alpha by alphaState
    var red   by redState
    var green by greenState
    var blue  by blueState

    // hexInput is independent of the sliders, so moving a slider never rewrites the text.
    val hexInputState = rememberSaveable { mutableStateOf("") }
    val hexErrorState = rememberSaveable { mutableStateOf<String?>(null) }
    var hexInput by hexInputState
    var hexError by hexErrorState

    // Rounding happens here, so a stored 66.6 becomes 67 for the preview, the label and the copied
    // value alike.
    val argbColor = ArgbColor(
        alpha.roundToInt(),
        red.roundToInt(),
        green.roundToInt(),
        blue.roundToInt()
    )
    val previewColor = Color(argbColor.r, argbColor.g, argbColor.b, argbColor.a)
    val isLight = argbColor.isLight()

    // showSnackbar suspends, so it is launched in the composition's scope instead of being called
    // inline.
    fun toast(msg: String) {
        scope.launch { ctx.snackbar.showSnackbar(msg) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(key = "preview") { ArgbPreview(previewColor, argbColor, isLight) }
        // A good parse replaces all four channels together and clears the error, and the lambda
        // yields the input in both branches.
        item(key = "picker") { ArgbPicker(hexInput, hexError, { hexInput = it }) { input -> val c = ArgbColor.parseHex(input.trim()); if (c != null) { red = c.r.toFloat(); green = c.g.toFloat(); blue = c.b.toFloat(); alpha = c.a.toFloat(); hexError = null; input } else { hexError = "无效的 HEX 颜色值（例：#FFFF00 或 FF00FFB8）"; input } } }
        item(key = "sliders") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                ChannelSlider("A", alpha) { alpha = it }
                ChannelSlider("R", red) { red = it }
                ChannelSlider("G", green) { green = it }
                ChannelSlider("B", blue) { blue = it }
            }
        }
        // Editing the text clears any shown error, and the parse button writes all four channels.
        item(key = "hex-input") { ArgbHexItem(hexInputState, hexErrorState, alphaState, redState, greenState, blueState)(this) }
        // Only copying shows a confirmation snackbar, while sharing passes the text to shareText
        // with no message.
        item(key = "copy") { ArgbCopy(argbColor, { hex -> if (ClipboardUtil.copyText(context, hex)) toast("已复制到剪贴板") else toast("复制失败") }, { hex -> IntentUtil.shareText(context, hex, "分享颜色") }) }
    }
}

// 单个通道（0..255）的标签与滑块
@Composable
private fun ChannelSlider(label: String, value: Float, onValueChange: (Float) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "$label\uff1a${value.roundToInt()}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge
        )
        // 254 steps between 0 and 255 give 256 stops, one per integer channel value.
        Slider(
            value = value,
            onValueChange = onValueChange,
            valueRange = 0f..255f,
            steps = 254
        )
    }
}
