/*
 * Draws a button label from a shared busy flag: while busy, a 20dp spinner and a 10dp gap come
 * before the busy text, otherwise only the idle text shows.
 */
package com.telvonex.app.tools.watermark

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WatermarkButtonLabel(
    private val busy: State<Boolean>
) {
    @Composable
    fun RowScope.Content() {
        if (busy.value) {
            CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
        }
        Text(if (busy.value) "生成中…" else "生成水印图")
    }
}
