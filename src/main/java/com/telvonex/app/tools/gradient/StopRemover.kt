/*
 * Removes the stop at one fixed index by keeping every other entry; an out-of-range index leaves
 * the list unchanged.
 */
package com.telvonex.app.tools.gradient

import androidx.compose.runtime.MutableState
import com.telvonex.app.tools.gradient.logic.Gradient

internal class StopRemover(
    private val stopsState: MutableState<List<Gradient.Stop>>,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        stopsState.value = stopsState.value.filterIndexed { i, _ -> i != index }
    }
}
