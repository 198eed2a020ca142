/*
 * Draws the gradient preview as a rounded, full-width band filled with the given brush inside a
 * lazy list item, and feeds the band's measured pixel size back into shared state through
 * previewSizeState.
 */
package com.telvonex.app.tools.gradient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

// ── 预览块 ────────────────────────────────────────────────────────────────

internal class GradientPreviewItem(
    private val brush:            Brush,
    private val previewSizeState: MutableState<IntSize>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        itemScope.run {
            // Clip comes before background, so the brush is painted only inside the 12 dp rounded
            // corners; onSizeChanged fires after layout with the size in pixels, e.g. a 360 dp
            // wide band at density 3 reports 1080 × 420.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(140.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(brush)
                    .onSizeChanged { previewSizeState.value = it },
            )
        }
    }
}
