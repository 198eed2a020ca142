/*
 * Full-width generate button for a lazy list item that calls generate on the view model and uses
 * ButtonContent, driven by the same busy State, as its label.
 */
package com.telvonex.app.tools.textimage

import android.graphics.Bitmap
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun androidx.compose.foundation.lazy.LazyItemScope.GenerateButton(
    vm: TextImageViewModel,
    busy: State<Boolean>,
    source: State<Bitmap?>,
    text: State<String>,
) {
    // The button is enabled only when idle, a source bitmap is present and the text is not empty;
    // for example, empty text keeps it disabled even with a picture loaded.
    val enabled = !busy.value && source.value != null && text.value.isNotEmpty()
    Button(onClick = { vm.generate() },
          modifier = Modifier.fillMaxWidth().height(52.dp),
          enabled = enabled) { ButtonContent(busy) }
}
