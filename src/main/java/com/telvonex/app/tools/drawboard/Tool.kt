package com.telvonex.app.tools.drawboard

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush
import com.telvonex.app.tools.ZTool

/** 简易画板：矢量笔画 + 撤销/重做，支持曲线/几何/马赛克/橡皮擦。 */
val drawBoardTool = ZTool(
    id = "draw-board",
    title = "简易画板",
    description = "画画：曲线、直线、图形、马赛克、橡皮，撤销重做",
    icon = Icons.Filled.Brush,
    content = { DrawBoardScreen(it) }
)
