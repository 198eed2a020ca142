/*
 * Registers the Morse tool: text to international Morse code and back.
 */
package com.telvonex.app.tools.morse

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq

import com.telvonex.app.tools.ZTool

val morseTool = ZTool(
    id = "morse",
    title = "摩斯电码",
    description = "文字与国际摩斯电码互转",
    icon = Icons.Filled.GraphicEq,
    content = { MorseScreen(it) },
)
