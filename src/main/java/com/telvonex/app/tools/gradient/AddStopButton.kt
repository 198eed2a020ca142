/*
 * Adds a stop with a fixed colour halfway between the first and last stops from a full-width
 * outlined button in a lazy list item, or shows a toast once five stops exist. The size check
 * reads the live stops state, while the midpoint and the new list come from the sorted snapshot
 * given to the constructor.
 */
package com.telvonex.app.tools.gradient

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.gradient.logic.Gradient
import kotlinx.coroutines.CoroutineScope

internal class AddStopButton(
    private val sorted:       List<Gradient.Stop>,
    private val scope:        CoroutineScope,
    private val toolContext:  ToolContext,
    private val stopsState:   MutableState<List<Gradient.Stop>>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        itemScope.run {
            OutlinedButton(
                onClick = {
                    if (stopsState.value.size < 5) {
                        // With stops at 0.0 and 1.0 the midpoint is 0.5; with 0.2 and 0.6 it is
                        // 0.4.
                        val mid = (sorted.first().position + sorted.last().position) / 2
                        // Sorting after appending keeps the written list ordered by position, e.g.
                        // 0.0, 0.5, 1.0.
                        stopsState.value = (sorted + Gradient.Stop(hex = "#9C27B0", position = mid)).sortedBy { it.position }
                    } else toast(scope, toolContext, "最多 5 个色点")
                },
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(modifier = Modifier.width(8.dp))
                Text("添加颜色点（最多 5 个）")
            }
        }
    }
}
