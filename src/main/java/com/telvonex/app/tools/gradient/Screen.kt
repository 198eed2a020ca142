/*
 * Renders an editable linear gradient with a live preview and a CSS string that can be copied to
 * the clipboard. GradientScreen holds the list of color stops and the angle, and every
 * recomposition derives both the preview brush and the CSS text from them. Each StopRow edits one
 * stop through callbacks that replace the whole list. The preview box reports its measured size
 * back into state, and the brush is built from that size. The toast helper shows messages on the
 * tool's snackbar.
 */
package com.telvonex.app.tools.gradient

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.gradient.logic.Gradient
import com.telvonex.app.tools.qrcode.ui.QrColorPickerDialog
import com.telvonex.app.tools.qrcode.ui.formatQrColorHex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun GradientScreen(ctx: ToolContext) {
    val androidContext = LocalContext.current
    val scope = rememberCoroutineScope()
    // The stops start as two entries at positions 0 and 1. They are kept with remember, so they do
    // not survive activity recreation, while the angle uses rememberSaveable and does.
    val stops = remember {
        mutableStateOf(
            listOf(
                Gradient.Stop("#F44336", 0f),
                Gradient.Stop("#2196F3", 1f),
            )
        )
    }
    val angleState = rememberSaveable { mutableStateOf(90f) }
    var angle by angleState
    // This stays zero until onSizeChanged on the preview box fires, so the first frame always uses
    // the fallback brush.
    val previewSize = remember { mutableStateOf(IntSize.Zero) }

    val current = stops.value
    val css = Gradient.toCss(current, angle.toInt())
    // Stops whose hex text fails to parse are silently dropped from the preview only; the CSS
    // string still receives the full list.
    val previewColors = current.mapNotNull { stop ->
        runCatching { Color(AndroidColor.parseColor(stop.hex)) }.getOrNull()
    }
    // The angle is mapped to a screen direction where 0° points up and 90° points right. Because
    // screen y grows downward, cos is negated. At 90°, sin is 1 and cos is 0, giving direction (1,
    // 0), left to right.
    val radians = Math.toRadians(angle.toDouble())
    val dirX = sin(radians).toFloat()
    val dirY = (-cos(radians)).toFloat()
    val w = previewSize.value.width.toFloat()
    val h = previewSize.value.height.toFloat()
    // The gradient line passes through the box center and reaches half the width and half the
    // height along the direction. For a 400×160 box at 90°, dx is 200 and dy is 0, so it runs from
    // (0, 80) to (400, 80). The colors are placed along it at their stop positions, sorted by
    // position as in the CSS string.
    val previewBrush = if (previewColors.size >= 2 && w > 0f && h > 0f) {
        val cx = w / 2f
        val cy = h / 2f
        val dx = dirX * w / 2f
        val dy = dirY * h / 2f
        val colorStops = current.sortedBy { it.position }.mapNotNull { stop ->
            runCatching { Color(AndroidColor.parseColor(stop.hex)) }.getOrNull()?.let { stop.position to it }
        }.toTypedArray()
        Brush.linearGradient(
            *colorStops,
            start = Offset(cx - dx, cy - dy),
            end = Offset(cx + dx, cy + dy),
        )
    } else {
        // This branch is used before the box is measured or when fewer than two colors parse. With
        // no parsable colors, a gray pair keeps the brush drawable.
        Brush.horizontalGradient(previewColors.ifEmpty { listOf(Color.Gray, Color.Gray) })
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "preview") {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(160.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(previewBrush)
                    .onSizeChanged { previewSize.value = it },
            )
        }
        item(key = "angle") {
            Column {
                Text(text = "角度：${angle.toInt()}°")
                Slider(
                    value = angle,
                    onValueChange = { angle = it },
                    valueRange = 0f..360f,
                )
            }
        }
        // Each callback copies the list captured in this composition and replaces or removes the
        // element at index. Order follows insertion, not position. Rows are keyed by index: two
        // stops may share hex and position (adding twice gives two white stops at 50%).
        itemsIndexed(
            items = current,
            key = { index, _ -> index },
        ) { index, stop ->
            StopRow(
                stop = stop,
                canRemove = current.size > 2,
                onHexChange = { hex ->
                    stops.value = current.toMutableList().also { it[index] = Gradient.Stop(hex, stop.position) }
                },
                onPositionChange = { position ->
                    stops.value = current.toMutableList().also { it[index] = Gradient.Stop(stop.hex, position) }
                },
                onRemove = {
                    stops.value = current.toMutableList().also { it.removeAt(index) }
                },
            )
        }
        item(key = "add") {
            // A new stop is white at the midpoint, appended to the end of the list regardless of
            // the positions of the other stops.
            Button(onClick = {
                stops.value = current + Gradient.Stop("#FFFFFF", 0.5f)
                toast(scope, ctx, "已添加色点")
            }) { Text(text = "添加色点") }
        }
        item(key = "css") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(text = css, style = MaterialTheme.typography.bodyMedium)
                // If the clipboard service is unavailable, nothing is copied, yet the confirmation
                // message is still shown.
                Button(onClick = {
                    val clipboard = androidContext.getSystemService(ClipboardManager::class.java)
                    clipboard?.setPrimaryClip(ClipData.newPlainText("css", css))
                    toast(scope, ctx, "已复制")
                }) { Text(text = "复制 CSS") }
            }
        }
    }
}

@Composable
private fun StopRow(
    stop: Gradient.Stop,
    canRemove: Boolean,
    onHexChange: (String) -> Unit,
    onPositionChange: (Float) -> Unit,
    onRemove: () -> Unit,
) {
    // The picker's open flag is local to each row, so only the tapped row shows a dialog.
    var pickerOpen by remember { mutableStateOf(false) }
    // An unparsable hex shows a black swatch and opens the picker at black.
    val color = runCatching { AndroidColor.parseColor(stop.hex) }.getOrDefault(AndroidColor.BLACK)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.fillMaxWidth(),
        ) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(Color(color))
                    .border(1.dp, Color.Gray, CircleShape)
                    .clickable { pickerOpen = true },
            )
            // Raw typed text is passed straight up without validation, so partial input such as
            // "#F4" is stored until it becomes parsable.
            OutlinedTextField(
                value = stop.hex,
                onValueChange = onHexChange,
                modifier = Modifier.weight(1f),
                label = { Text(text = "颜色") },
                singleLine = true,
            )
            if (canRemove) {
                TextButton(onClick = onRemove) { Text(text = "删除") }
            }
        }
        if (pickerOpen) {
            QrColorPickerDialog(
                initialColor = color,
                onDismiss = { pickerOpen = false },
                onConfirm = { picked ->
                    pickerOpen = false
                    onHexChange("#" + formatQrColorHex(picked))
                },
                title = "色点颜色",
            )
        }
        Slider(
            value = stop.position,
            onValueChange = onPositionChange,
            valueRange = 0f..1f,
        )
        // The percentage is truncated, not rounded: a position of 0.505 shows as 50%.
        Text(
            text = "位置：${(stop.position * 100).toInt()}%",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

internal fun toast(scope: CoroutineScope, context: ToolContext, message: String) {
    // The message runs in a coroutine tied to the screen's composition, so click handlers return
    // at once, and it is cancelled when the screen leaves composition.
    scope.launch { context.snackbar.showSnackbar(message) }
}
