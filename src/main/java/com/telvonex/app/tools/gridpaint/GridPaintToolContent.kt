/*
 * Holds the grid paint tool's content lambda, which passes the ToolContext it receives straight to
 * GridPaintScreen.
 */
package com.telvonex.app.tools.gridpaint

import androidx.compose.runtime.Composable

import com.telvonex.app.tools.ToolContext

/**
 * 网格画板工具的界面入口。
 */
internal object GridPaintToolContent {
  internal val screenContent: @Composable (ToolContext) -> Unit = { ctx: ToolContext ->
    GridPaintScreen(ctx)
  }

}
