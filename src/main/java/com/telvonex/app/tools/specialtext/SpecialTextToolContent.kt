/*
 * Holds one composable lambda that shows SpecialTextScreen for the ToolContext it receives.
 */
package com.telvonex.app.tools.specialtext

import androidx.compose.runtime.Composable
import com.telvonex.app.tools.ToolContext

/**
 * As a top-level val, this lambda is created once and shared by every caller.
 */
internal val specialTextToolContent: @Composable (ToolContext) -> Unit = { ctx ->
    SpecialTextScreen(ctx)
}
