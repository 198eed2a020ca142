/*
 * Building blocks of the sketch screen: SketchValidator holds the stroke-radius bounds shared by the slider
 * and the view model's clamp; ToolSection is a titled card (icon, title, optional trailing control, then the
 * content); ImagePreview shows a bitmap fitted into its bounds, described by its label.
 */
package com.telvonex.app.tools.sketch

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

object SketchValidator {
    const val MIN_RADIUS = 1
    const val MAX_RADIUS = 10
}

@Composable
internal fun ToolSection(
    title: String,
    icon: ImageVector,
    trailing: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(icon, contentDescription = null)
                Text(title, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                trailing?.invoke()
            }
            content()
        }
    }
}

@Composable
internal fun ImagePreview(bitmap: Bitmap, label: String, modifier: Modifier = Modifier) {
    Image(bitmap.asImageBitmap(), contentDescription = label, modifier = modifier, contentScale = ContentScale.Fit)
}
