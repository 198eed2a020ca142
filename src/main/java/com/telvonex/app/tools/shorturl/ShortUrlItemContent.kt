/*
 * Builds one history row from the item at the given index and attaches open, copy and remove
 * callbacks. The open and remove actions act on the view model, and the copy action uses the
 * context, coroutine scope and tool context.
 */
package com.telvonex.app.tools.shorturl

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.CoroutineScope

/**
 * Renders one history row of the lazy list, with its actions remembered per item.
 */
class ShortUrlItemContent(
    private val items: List<HistoryItem>,
    private val vm: ShortUrlViewModel,
    private val context: Context,
    private val coroutineScope: CoroutineScope,
    private val ctx: ToolContext,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, since an out-of-range index throws here.
        val item = items[index]
        // Each remember is keyed on exactly what its action captures, so a new item or dependency
        // rebuilds that action rather than reusing a stale one.
        HistoryRow(
            entry = item,
            onOpen = remember(vm, item) { ShortUrlScreenUseHistoryAction(vm, item) },
            onCopy = remember(context, item, coroutineScope, ctx) {
                ShortUrlScreenCopyHistoryAction(context, item, coroutineScope, ctx)
            },
            onDelete = remember(vm, item) { ShortUrlScreenDeleteHistoryAction(vm, item) },
        )
    }
}
