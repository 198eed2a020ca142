/*
 * Converts the Android bitmap to a Compose image on each composition and sizes it from the
 * bitmap's own dimensions. The only action, saving, is forwarded to BlurViewModel.
 */
package com.telvonex.app.tools.blur

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

// List item showing the blurred bitmap with its size and a save button.
@Composable
internal fun LazyItemScope.BlurResultItem(
    bitmap: Bitmap,
    viewModel: BlurViewModel,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The label reads the bitmap's pixel dimensions, not its on-screen size, so a 1080×1920
        // result shows those numbers however small it is drawn.
        Text("生成结果 ${bitmap.width}×${bitmap.height}", style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = "模糊结果",
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(bitmap.width.toFloat() / bitmap.height),
        )
        // saveResult() receives no bitmap, so what gets saved is decided inside the view model.
        OutlinedButton(onClick = { viewModel.saveResult() }, modifier = Modifier.fillMaxWidth().height(52.dp)) {
            Text("保存模糊结果")
        }
    }
}
