/*
 * Renders one tool grid cell, looking the tool up by index and opening it on tap.
 */
package com.zalvoza.app

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.telvonex.app.tools.ZTool

class ToolbarGridItem(
  private val items: List<ZTool>,
  private val onOpenTool: (ZTool) -> Unit,
) {
  /** Grid cell for the tool at [index]: a button that opens that tool. */
  @Composable
  fun LazyGridItemScope.Item(index: Int) {
    val tool = items[index]
    // Keyed on onOpenTool and tool, so the click lambda is rebuilt only when either changes.
    val openTool = remember(onOpenTool, tool) { { onOpenTool(tool) } }
    ToolButton(tool, openTool)
  }
}
