package com.telvonex.app.tools.argb

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette

import com.telvonex.app.tools.ZTool

/**
 * Argb 配色工具注册：四个滑杆调透明度和红绿蓝
 */
val argbTool = ZTool(
    id = "argb",
    title = "Argb配色",
    description = "四个滑杆调透明度和红绿蓝，实时预览",
    icon = Icons.Filled.Palette,
    content = { ArgbScreen(it) },
)
