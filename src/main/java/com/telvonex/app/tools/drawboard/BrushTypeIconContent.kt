/*
 * Shows the icon for the brush type held in the state, labelling it with that type's label for
 * accessibility.
 */
package com.telvonex.app.tools.drawboard

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvonex.app.tools.drawboard.logic.BrushType

@Composable
internal fun BrushTypeIconContent(brushType: MutableState<BrushType>) {
    Icon(
        brushTypeIcon(brushType.value),
        contentDescription = "画笔类型：${brushType.value.label}"
    )
}
