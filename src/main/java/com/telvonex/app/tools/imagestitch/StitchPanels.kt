/*
 * The stitch screen's panels below the picker: direction chips, the gap slider (the view model clamps it to
 * 0..20 px), the generate button (enabled once images are picked; the view model stitches two or more) and the
 * result with its pixel size and a save button.
 */
package com.telvonex.app.tools.imagestitch

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.imagestitch.logic.ImageStitch
import kotlin.math.roundToInt

@Composable
internal fun DirectionPanel(current: ImageStitch.Direction, onSelect: (ImageStitch.Direction) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        listOf(ImageStitch.Direction.HORIZONTAL to "横向拼接", ImageStitch.Direction.VERTICAL to "竖向拼接").forEach { (d, label) ->
            FilterChip(selected = current == d, onClick = { onSelect(d) }, label = { Text(label) })
        }
    }
}

@Composable
internal fun GapPanel(current: Int, onSelect: (Int) -> Unit) {
    Column {
        Text("图间间隔：$current px")
        Slider(value = current.toFloat(), onValueChange = { onSelect(it.roundToInt()) }, valueRange = 0f..20f)
    }
}

@Composable
internal fun ActionPanel(busy: Boolean, hasImages: Boolean, onGenerate: () -> Unit) {
    Button(onClick = onGenerate, enabled = hasImages && !busy, modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Text(if (busy) "拼接中…" else "开始拼接")
    }
}

@Composable
internal fun ResultPanel(stitched: Bitmap, model: StitchViewModel) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("拼接结果 ${stitched.width}×${stitched.height}")
        Image(
            stitched.asImageBitmap(),
            contentDescription = "拼接结果",
            modifier = Modifier.fillMaxWidth().aspectRatio(stitched.width.toFloat() / stitched.height),
        )
        OutlinedButton(onClick = model::saveResult, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("保存到相册") }
    }
}
