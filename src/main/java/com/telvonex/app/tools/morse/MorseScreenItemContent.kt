/*
 * Renders one Morse result card: a heading chosen by the encode flag, the result text inside a
 * selection container, and a full-width button that copies that same text to the clipboard and
 * reports the outcome through morseToast. The class keeps its inputs as constructor values and
 * reads encode.value while composing, so a change to that MutableState recomposes the heading.
 */
package com.telvonex.app.tools.morse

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
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.CoroutineScope

/**
 * The same text value is both displayed and copied, so what the user sees always matches what
 * lands on the clipboard.
 */
internal class MorseScreenItemContent(
    private val context: Context,
    private val text: String,
    private val scope: CoroutineScope,
    private val ctx: ToolContext,
    private val encode: MutableState<Boolean>,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        ) {
            Column(Modifier.padding(16.dp)) {
                // The heading reads encode.value: true selects the encoding label, false the
                // decoding label.
                Text(
                    if (encode.value) "编码结果" else "解码结果",
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(8.dp))
                // SelectionContainer makes the result long-pressable and selectable, which the
                // button label mentions as another way to copy.
                SelectionContainer {
                    MorseTextContent(text = text)
                }
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = {
                        if (ClipboardUtil.copyText(context, text)) {
                            morseToast(scope, ctx, "已复制")
                        } else {
                            morseToast(scope, ctx, "复制失败")
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("复制结果（长按也行）")
                }
            }
        }
    }
}
