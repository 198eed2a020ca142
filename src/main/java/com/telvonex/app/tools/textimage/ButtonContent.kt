/*
 * Draws the generate button's label inside a row: while busy is true, a small spinner and a 10 dp
 * gap come before the in-progress text, otherwise only the idle text shows.
 */
package com.telvonex.app.tools.textimage

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun androidx.compose.foundation.layout.RowScope.ButtonContent(busy: State<Boolean>) {
    // Both branches read the same busy State, so the spinner and the text switch together on one
    // recomposition.
    if (busy.value) {
        CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(10.dp))
    }
    Text(if (busy.value) "生成中…" else "生成文字图")
}
