/*
 * Builds the full-width generate button for a lazy list item and delegates its label to
 * WatermarkButtonLabel, which reads the same busy state, so the spinner and the disabled look
 * always change together.
 */
package com.telvonex.app.tools.watermark

import android.graphics.Bitmap
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WatermarkButton(
    private val vm: WatermarkViewModel,
    private val busy: State<Boolean>,
    private val source: State<Bitmap?>,
    private val text: State<String>
) {
    @Composable
    fun LazyItemScope.Content() {
        // All three conditions must hold: for example, a loaded bitmap with text "   " still
        // leaves the button disabled, as does a null source.
        val enabled = !busy.value && source.value != null && text.value.isNotBlank()
        val modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
        val label = WatermarkButtonLabel(busy)
        Button(
            onClick = vm::generate,
            modifier = modifier,
            enabled = enabled
        ) {
            with(label) { Content() }
        }
    }
}
