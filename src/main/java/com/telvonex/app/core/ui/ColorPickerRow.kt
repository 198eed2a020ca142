/*
 * A settings row for one colour: the title, a swatch of the current colour and its hex. Tapping the row opens
 * the QR tool's colour picker dialog; a confirmed colour goes to onColorChange and closes the dialog.
 */
package com.telvonex.app.core.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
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
import com.telvonex.app.tools.qrcode.ui.QrColorPickerDialog
import com.telvonex.app.tools.qrcode.ui.formatQrColorHex

@Composable
fun ColorPickerRow(title: String, colorValue: Int, onColorChange: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { open = true }.padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
        Text("#" + formatQrColorHex(colorValue), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).background(Color(colorValue))
                .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp)),
        )
    }
    if (open) {
        QrColorPickerDialog(
            initialColor = colorValue,
            onDismiss = { open = false },
            onConfirm = { open = false; onColorChange(it) },
            title = title,
        )
    }
}
