/*
 * The blur screen's radius and generate rows. The slider writes through setRadius, which clamps to 0..25; the
 * button stays disabled until an image is loaded and while a blur runs.
 */
package com.telvonex.app.tools.blur

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
internal fun RadiusItem(model: BlurViewModel, radius: Int) {
    Column {
        Text("模糊半径：$radius px")
        Slider(value = radius.toFloat(), onValueChange = { model.setRadius(it.roundToInt()) }, valueRange = 0f..25f)
    }
}

@Composable
internal fun GenerateItem(model: BlurViewModel, busy: Boolean, source: Bitmap?) {
    Button(onClick = model::generate, enabled = source != null && !busy, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Text(if (busy) "处理中…" else "生成模糊图")
    }
}
