/*
 * Shows one of two fixed strings as a text label, chosen by the shared busy state.
 */
package com.telvonex.app.tools.video.lossless

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class TrimButtonLabel(private val busy: MutableState<Boolean>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Uses the first string while busy.value is true and the second otherwise, and recomposes
        // whenever busy changes.
        androidx.compose.material3.Text(text =
                if (busy.value) "\u5904\u7406\u4e2d\u2026"
                else "\u65e0\u635f\u622a\u53d6")
    }
}
