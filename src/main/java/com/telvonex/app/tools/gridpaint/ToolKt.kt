/*
 * Defines the grid-paint tool as a ZTool from three strings, the GridOn icon and a lambda that
 * composes GridPaintScreen.
 */
@file:JvmName("ToolKt")

package com.telvonex.app.tools.gridpaint

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GridOn

import com.telvonex.app.tools.ZTool

val gridPaintTool = ZTool(
    "grid-paint",
    "写字板",
    "毛笔练字，一个字一个字写，攒成一句话保存",
    Icons.Filled.GridOn,
    { GridPaintScreen(it) },
)
