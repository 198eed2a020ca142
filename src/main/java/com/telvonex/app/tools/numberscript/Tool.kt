/*
 * Registers the number superscript/subscript tool; its screen gets the whole ToolContext, whose
 * snackbar reports the copy.
 */
package com.telvonex.app.tools.numberscript

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields

import com.telvonex.app.tools.ZTool

val numberScriptTool = ZTool(
    id = "number-script",
    title = "数字上下标",
    description = "数字转上标或下标，如 10²、H₂O",
    icon = Icons.Filled.TextFields,
    content = { ctx -> NumberScriptScreen(ctx) },
)
