/*
 * Renders one card for a styled text variant: its style label, the text inside a selection
 * container so it can be selected, and a full-width button that copies the text. The class holds
 * the shared list, Android context, coroutine scope and tool context, and its invoke is called
 * once per index from a lazy list item scope.
 */
package com.telvonex.app.tools.specialtext

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.specialtext.logic.SpecialText
import kotlinx.coroutines.CoroutineScope

internal class SpecialTextItemContent(
    private val items: List<Pair<SpecialText.Style, String>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val ctx: ToolContext
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Each entry pairs a style with its rendered text, and an index outside the list throws
        // here.
        val (style, s) = items[index]
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.surfaceContainerLow
            )
        ) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(
                    text = style.label,
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Spacer(Modifier.height(8.dp))
                SelectionContainer {
                    SpecialTextSelectionContent(s)
                }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        if (ClipboardUtil.copyText(context, s)) {
                            toast(scope, ctx, "已复制${style.label}")
                        } else {
                            toast(scope, ctx, "复制失败")
                        }
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("复制${style.label}")
                }
            }
        }
    }
}
