package com.telvonex.app.tools

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 工具的数据定义：稳定 id、标题、描述、图标，以及一个接收 [ToolContext] 的 @Composable 界面内容。
 */
data class ZTool(
    val id: String,
    val title: String,
    val description: String,
    val icon: ImageVector,
    val content: @Composable (ToolContext) -> Unit,
    /** 是否以全屏方式显示该工具。 */
    val fullScreen: Boolean = false,
    // Set by some definitions; nothing in the code gives them a meaning yet, so the host does not act on them.
    val shareable: Boolean = false,
    val doubleClickHome: Boolean = false,
    val directEntry: Boolean = false,
)
