/*
 * Wraps the number-script card content in a full-width Material card, so it can sit as one item of
 * a lazy list.
 */
package com.telvonex.app.tools.numberscript

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.CoroutineScope

/**
 * As a LazyItemScope extension, it can only be called inside a lazy list item block.
 */
@Composable
fun LazyItemScope.NumberScriptItem(
    context: Context,
    output: String,
    scope: CoroutineScope,
    ctx: ToolContext
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) {
        // All four arguments pass through unchanged, so this wrapper keeps no state of its own.
        NumberScriptCardContent(
            context = context,
            output = output,
            scope = scope,
            ctx = ctx
        )
    }
}
