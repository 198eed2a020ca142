/*
 * Renders the size section of the solid-colour tool as a lazy-list item: preset chips two per row,
 * then editable width and height fields, then a hint echoing the current size. It only reads the
 * width and height State objects it is given. Every edit goes to the view model through
 * applyPreset, setWidth or setHeight, and the screen changes only if that handling updates those
 * states.
 */
package com.telvonex.app.tools.solidcolor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SolidColorScreenSizeItem(
    private val vm: SolidColorViewModel,
    private val width: State<Int>,
    private val height: State<Int>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("尺寸", style = MaterialTheme.typography.labelLarge)
            // chunked(2) pairs the presets, so an odd count leaves one chip in the last row; for
            // example, 5 presets give rows of 2, 2 and 1.
            vm.presets.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // A chip is selected only when both width and height match exactly, so a typed
                    // size that matches no preset selects no chip.
                    pair.forEach { preset ->
                        FilterChip(
                            selected = width.value == preset.width && height.value == preset.height,
                            onClick = { vm.applyPreset(preset) },
                            label = { PresetChipLabel(preset) },
                        )
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // The raw text goes to setWidth unparsed, and the field always shows the Int
                // state, so typed text that leaves the state unchanged does not stay on screen.
                OutlinedTextField(
                    value = "${width.value}",
                    onValueChange = vm::setWidth,
                    modifier = Modifier.weight(1f),
                    label = { widthLabel() },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = "${height.value}",
                    onValueChange = vm::setHeight,
                    modifier = Modifier.weight(1f),
                    label = { heightLabel() },
                    singleLine = true,
                )
            }
            // The 1-2048 range appears here only as text; this item applies no limit itself.
            Text(
                text = "宽高 1-2048，当前 ${width.value}×${height.value}。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
