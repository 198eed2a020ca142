/*
 * Shows a generated bitmap as one lazy list item, stacked with 12 dp spacing: a caption with its
 * pixel size, the image stretched to the list width, and an outlined button that calls saveResult
 * on the view model.
 */
package com.telvonex.app.tools.textimage

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.ResultItem(bitmap: Bitmap, vm: TextImageViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The caption takes the bitmap's own dimensions, so a 1080 by 1920 result reads as
        // 1080×1920.
        Text("生成结果 ${bitmap.width}×${bitmap.height}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge)
        Image(bitmap = bitmap.asImageBitmap(),
            contentDescription = "文字化结果",
            modifier = Modifier.fillMaxWidth().aspectRatio(bitmap.width.toFloat() / bitmap.height))
        OutlinedButton(onClick = { vm.saveResult() },
            modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("保存到 picture/telvonex") }
    }
}
