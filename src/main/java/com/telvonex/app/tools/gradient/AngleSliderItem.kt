/*
 * Shows the gradient angle as a label above a slider inside a lazy list item; both read the same
 * angle state and dragging writes back to it, so the label follows the thumb on recomposition.
 */
package com.telvonex.app.tools.gradient

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

// ── 角度滑杆 ──────────────────────────────────────────────────────────────

internal class AngleSliderItem(
    private val angleState: MutableState<Float>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        itemScope.run {
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The label truncates toward zero, so 359.9 shows as 359°.
                Text(
                    text  = "角度：${angleState.value.toInt()}°",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // With 35 steps across 0 to 360 the slider has 37 positions, 10° apart, so values
                // snap to 0, 10, 20 … 360.
                Slider(
                    value          = angleState.value,
                    onValueChange  = { angleState.value = it },
                    valueRange     = 0f..360f,
                    steps          = 35,
                )
            }
        }
    }
}
