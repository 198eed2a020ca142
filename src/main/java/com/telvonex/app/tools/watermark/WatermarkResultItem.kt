/*
 * Shows one finished watermark result in a lazy list: a caption with the bitmap's pixel size, the
 * image stretched to full width at its own aspect ratio, and a save button that hands control back
 * to the view model.
 */
package com.telvonex.app.tools.watermark

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class WatermarkResultItem(
    private val bitmap: Bitmap,
    private val vm: WatermarkViewModel
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "生成结果 ${bitmap.width}×${bitmap.height}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "水印结果",
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(bitmap.width.toFloat() / bitmap.height.toFloat())
            )
            OutlinedButton(
                onClick = vm::saveResult,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp)
            ) {
                Text("保存到 Pictures/TelvoNex", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
