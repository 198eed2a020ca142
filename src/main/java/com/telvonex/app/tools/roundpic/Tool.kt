/*
 * Registers the rounded-corner picture tool with its id, title, icon and screen.
 */
package com.telvonex.app.tools.roundpic

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RoundedCorner

import com.telvonex.app.tools.ZTool

val roundPicTool = ZTool(
    id = "round-pic",
    title = "圆角图片制作",
    description = "图片四角变圆角，透明底",
    icon = Icons.Filled.RoundedCorner,
    content = { RoundPicScreen() },
)
