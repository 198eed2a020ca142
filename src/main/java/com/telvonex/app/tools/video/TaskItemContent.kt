/*
 * Draws the task at a given index with TaskRow, as the body of an indexed lazy list item.
 */
package com.telvonex.app.tools.video

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telvonex.app.tools.video.download.DlTask

internal class TaskItemContent(private val items: List<DlTask>) {
    /**
     * The scope is unused, and index must lie within items or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) { TaskRow(items[index]) }
}
