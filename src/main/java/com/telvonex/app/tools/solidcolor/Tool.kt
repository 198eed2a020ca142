/*
 * Registers the solid-color tool with its id, name, description and icon, and shows SolidColorScreen
 * as its content.
 */
package com.telvonex.app.tools.solidcolor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FormatColorFill

import com.telvonex.app.tools.ZTool

val solidColorTool = ZTool(
    id = "solid-color",
    title = "纯色图制作",
    description = "选颜色和尺寸，生成纯色图",
    icon = Icons.Filled.FormatColorFill,
    content = { SolidColorScreen() }
)
