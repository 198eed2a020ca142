/*
 * Shows one solid-color result inside a lazy list: a caption with the bitmap's size and color, a
 * 96dp swatch of that color, and a save button. Both the caption and the swatch use resultColor
 * when it is set and fall back to color when it is null, so they always show the same value.
 * Saving goes to the view model.
 */
package com.telvonex.app.tools.solidcolor

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.solidcolor.logic.SolidColor

@Composable
fun LazyItemScope.SolidColorResultItem(
    bitmap: Bitmap,
    model: SolidColorViewModel,
    resultColor: State<Int?>,
    color: State<Int>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The caption reads the bitmap's width and height directly. For example, a 1080 by 1920
        // bitmap shows as 1080×1920, followed by the hex form of the shown color.
        Text(
            text = "生成结果 ${bitmap.width}×${bitmap.height} · ${SolidColor.toHex(resultColor.value ?: color.value)}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelLarge,
        )
        Box(
            Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(resultColor.value ?: color.value))
        )
        // The method reference is the click handler, so saveResult is called with no arguments
        // from this item.
        OutlinedButton(
            model::saveResult,
            Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) { ButtonContent("保存图片") }
    }
}
