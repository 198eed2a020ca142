/*
 * The ARGB screen's preview band, colour-picker button and copy/share row. The picker hands the
 * chosen colour to the screen as #RRGGBB text, which the screen parses into the four channels.
 */
package com.telvonex.app.tools.argb

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.argb.logic.ArgbColor
import com.telvonex.app.tools.qrcode.ui.QrColorPickerDialog
import com.telvonex.app.tools.qrcode.ui.formatQrColorHex

/** 预览色块：底色为当前颜色，文字按明暗选深色或白色，显示 #AARRGGBB 与 rgba()。 */
@Composable
fun ArgbPreview(color: Color, argb: ArgbColor, isLight: Boolean) {
    val fg = if (isLight) Color(0xFF1A1A1A) else Color.White
    Box(
        Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(12.dp)).background(color).padding(16.dp),
        contentAlignment = Alignment.BottomStart,
    ) {
        Column {
            Text(argb.toHex(), color = fg, style = MaterialTheme.typography.titleLarge)
            Text(argb.toCssRgba(), color = fg, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 调色板选色：对话框从当前 HEX（解析不了时白色）起选，选中的 #RRGGBB 交给 onPick，返回的文本写回输入。 */
@Composable
fun ArgbPicker(hexInput: String, hexError: String?, onValueChange: (String) -> Unit, onPick: (String) -> String) {
    var open by remember { mutableStateOf(false) }
    OutlinedButton(onClick = { open = true }, modifier = Modifier.fillMaxWidth()) { Text("调色板选色") }
    if (open) {
        QrColorPickerDialog(
            initialColor = ArgbColor.parseHex(hexInput)?.let { AndroidColor.argb(it.a, it.r, it.g, it.b) } ?: AndroidColor.WHITE,
            onDismiss = { open = false },
            onConfirm = { picked ->
                open = false
                onValueChange(onPick("#" + formatQrColorHex(picked)))
            },
            title = "选择颜色",
        )
    }
}

/** 复制 / 分享当前色值（#AARRGGBB）。 */
@Composable
fun ArgbCopy(color: ArgbColor, onCopy: (String) -> Unit, onShare: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Button(onClick = { onCopy(color.toHex()) }, modifier = Modifier.weight(1f).height(52.dp)) { Text("复制 ${color.toHex()}") }
        OutlinedButton(onClick = { onShare(color.toHex()) }, modifier = Modifier.height(52.dp)) { Text("分享") }
    }
}
