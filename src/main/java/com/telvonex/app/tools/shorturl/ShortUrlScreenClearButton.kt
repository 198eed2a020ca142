/*
 * Confirm button for clearing history, paired with the confirmClear flag that the history header
 * raises.
 */
package com.telvonex.app.tools.shorturl

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShortUrlScreenClearButton(
    private val viewModel: ShortUrlViewModel,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        // History is cleared before the flag is reset to false, so the flag drops only after
        // clearHistory returns.
        TextButton(onClick = { viewModel.clearHistory(); confirmClear.value = false }) { Text("清空") }
    }
}
