/*
 * Renders a full-width, 52 dp tall button as a lazy-list item that calls the view model's generate
 * on every click. It keeps no state of its own, so each tap calls generate again.
 */
package com.telvonex.app.tools.solidcolor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SolidColorScreenGenerateItem(private val vm: SolidColorViewModel) {
    @Composable
    fun LazyItemScope.Content() {
        Button(onClick = vm::generate, modifier = Modifier.fillMaxWidth().height(52.dp)) { generateButtonLabel() }
    }
}
