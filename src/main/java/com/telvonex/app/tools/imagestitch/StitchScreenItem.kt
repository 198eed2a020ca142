/*
 * Renders the image-selection panel of the stitch screen as one item of a lazy list, driven by the
 * bitmap list held in imagesState. Reading imagesState.value during composition makes the panel
 * recompose whenever that list changes. Removing or clearing goes to the view model, and adding
 * goes through the picker launcher, so this class only reads the list and never changes it.
 */
package com.telvonex.app.tools.imagestitch

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp

/**
 * Holds the three collaborators passed in by the caller, so the panel keeps no state of its own.
 */
internal class StitchScreenItem(
    private val imagesState: State<List<Bitmap>>,
    private val vm: StitchViewModel,
    private val picker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<@JvmSuppressWildcards Uri>>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("\u5df2\u9009 " + imagesState.value.size + " \u5f20\u56fe", style = MaterialTheme.typography.titleMedium)
            // With no images, a hint is shown instead of the thumbnail strip.
            if (imagesState.value.isEmpty()) {
                Text("\u5148\u9009\u81f3\u5c11 2 \u5f20\u56fe\uff0c\u987a\u5e8f\u5c31\u662f\u62fc\u63a5\u987a\u5e8f\u3002", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            } else {
                // 已选图片条，可逐张移除
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keys are list positions, not bitmap identity, so removing image 0 from three
                    // moves the bitmaps that were at 1 and 2 under keys 0 and 1.
                    itemsIndexed(imagesState.value, key = { i, _ -> i }) { i, bmp ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Image(bitmap = bmp.asImageBitmap(), contentDescription = "\u7b2c " + (i + 1) + " \u5f20", modifier = Modifier.size(96.dp))
                            // The index i is captured from the composition that drew this
                            // thumbnail and is handed to the view model.
                            TextButton(onClick = { vm.removeAt(i) }) { Text("\u79fb\u9664") }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(
                    onClick = { picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) }
                ) {
                    Text("\u6dfb\u52a0\u56fe\u7247")
                }
                // The clear button only appears when at least one image is selected.
                if (imagesState.value.isNotEmpty())
                OutlinedButton(
                    onClick = { vm.clearAll() }
                ) {
                    Text("\u6e05\u7a7a")
                }
            }
        }

    }
}
