package com.telvonex.app.tools.imagecolor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Image

import com.telvonex.app.tools.ZTool

/** 图片主题色提取工具定义。 */
val imageColorTool = ZTool(
    id = "image-color",
    title = "图片主题色",
    description = "从图片里取主色、活力色和柔和色",
    icon = Icons.Filled.Image,
    content = { ImageColorScreen(it) },
)
