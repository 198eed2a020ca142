/*
 * Replaces the colour hex of the stop at one fixed index and writes the list back; other stops and
 * their order stay, and an out-of-range index changes nothing.
 */
package com.telvonex.app.tools.gradient

import androidx.compose.runtime.MutableState
import com.telvonex.app.tools.gradient.logic.Gradient

internal class StopColorUpdater(
    private val stopsState: MutableState<List<Gradient.Stop>>,
    private val index: Int,
) : (String) -> Unit {
    override fun invoke(hex: String) {
        stopsState.value = stopsState.value.mapIndexed { i, s -> if (i == index) s.copy(hex = hex) else s }
    }
}
