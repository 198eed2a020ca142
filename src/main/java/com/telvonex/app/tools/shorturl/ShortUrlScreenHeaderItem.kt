/*
 * Shows the history header with the entry count. Pressing clear only raises confirmClear, and the
 * history stays untouched until ShortUrlScreenClearButton acts.
 */
package com.telvonex.app.tools.shorturl

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class ShortUrlScreenHeaderItem(
    private val viewModel: ShortUrlViewModel,
    private val confirmClear: MutableState<Boolean>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        HistoryHeader(
            count = viewModel.history.size,
            onClear = { confirmClear.value = true },
        )
    }
}
