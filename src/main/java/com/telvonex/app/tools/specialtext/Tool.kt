/*
 * Registers the special-text tool under its id, Chinese title and description, and a text-field
 * icon, with content that renders SpecialTextScreen.
 */
package com.telvonex.app.tools.specialtext

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields

import com.telvonex.app.tools.ZTool

val specialTextTool = ZTool(
    id = "special-text",
    title = "特殊文本生成",
    description = "11 种符号花样特殊文本 + 花体、粗体普通文本",
    icon = Icons.Filled.TextFields,
    content = { SpecialTextScreen(it) }
)
