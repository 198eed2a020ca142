package com.telvonex.app.tools.textimage

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields

import com.telvonex.app.tools.ZTool

// ---------------------------------------------------------------------------
//  元数据
// ---------------------------------------------------------------------------

val textImageTool = ZTool(
    id = "text-image",
    title = "图片文字化",
    description = "用文字铺满整张图，字取原图颜色",
    icon = Icons.Filled.TextFields,
    content = { TextImageScreen() },
)
