/*
 * Defines the colour-reference tool entry, and its content lambda passes its argument straight to
 * MdColorScreen.
 */
package com.telvonex.app.tools.mdcolor

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette

import com.telvonex.app.tools.ZTool

val mdColorTool = ZTool(
    id = "md-color",
    title = "MD配色参考",
    description = "Material Design 色表，点色值复制",
    icon = Icons.Filled.Palette,
    content = { MdColorScreen(it) },
)
