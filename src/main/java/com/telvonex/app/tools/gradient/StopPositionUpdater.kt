/*
 * Sets the position of the stop at a fixed index and writes the list back sorted by position.
 */
package com.telvonex.app.tools.gradient

import androidx.compose.runtime.MutableState
import com.telvonex.app.tools.gradient.logic.Gradient

internal class StopPositionUpdater(
    private val stopsState: MutableState<List<Gradient.Stop>>,
    private val index: Int,
) : (Float) -> Unit {
    override fun invoke(v: Float) {
        // Indices may shift after sorting: moving stop 0 from 0.0 to 0.8 past one at 0.5 leaves it
        // at index 1.
        stopsState.value = stopsState.value.mapIndexed { i, s -> if (i == index) s.copy(position = v) else s }.sortedBy { it.position }
    }
}
