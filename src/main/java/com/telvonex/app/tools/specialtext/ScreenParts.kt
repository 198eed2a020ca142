/*
 * The special-text screen's labels, headers and messages, the fancy-style editor (style chips,
 * convert, edit again, done) and the fancy result card with its copy button.
 */
package com.telvonex.app.tools.specialtext

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ChoiceChips
import com.telvonex.app.tools.CopyableResult
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.copyMessage
import com.telvonex.app.tools.specialtext.logic.FancyText
import kotlinx.coroutines.CoroutineScope

/**
 * Fixed texts used as slots of the input field: its label, placeholder and clear icon.
 */
@Composable internal fun InputLabel() = Text("输入文字")

@Composable internal fun InputPlaceholder() = Text("输入要变换的文字")

@Composable internal fun ClearIcon() = Icon(Icons.Default.Clear, contentDescription = "清除")

@Composable internal fun FancyHeader() = Text("花样文本", style = MaterialTheme.typography.titleMedium)

@Composable internal fun PlainHeader() = Text("字体样式", style = MaterialTheme.typography.titleMedium)

@Composable
internal fun Hint() =
    Text("每种样式下方的按钮可复制该结果", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
internal fun EmptyMessage() =
    Text("输入文字后，这里列出各种样式", style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * The text is shown in bodyLarge style.
 */
@Composable internal fun SpecialTextSelectionContent(text: String) = Text(text, style = MaterialTheme.typography.bodyLarge)

/**
 * Closed: one button opens the editor. Editing: style chips (numbered, since most labels are
 * hidden strings) and a convert button. With a result: edit again or done.
 */
@Composable
internal fun SpecialTextFancyEdit(
    isEditing: Boolean,
    fancyResult: String?,
    input: String,
    fancyStyles: List<FancyText.Style>,
    selectedFancyStyle: FancyText.Style,
    selectedFancyStyleIndex: Int,
    onToggleEditing: () -> Unit,
    onConvert: () -> Unit,
    onEditAgain: () -> Unit,
    onDoneEditing: () -> Unit,
    onStyleIndexChange: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The branches are checked in order, so a present result hides the editor even while
        // isEditing is still true.
        when {
            fancyResult != null -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                OutlinedButton(onClick = onEditAgain, modifier = Modifier.weight(1f)) { Text("换个花样") }
                OutlinedButton(onClick = onDoneEditing, modifier = Modifier.weight(1f)) { Text("完成") }
            }
            isEditing -> {
                // Labels are numbered from 1: index 0 with label "A" gives "1 A". trim drops the
                // trailing space when a label is empty, so "1 " becomes "1".
                ChoiceChips(fancyStyles.mapIndexed { i, s -> "${i + 1} ${s.label}".trim() }, selectedFancyStyleIndex, onStyleIndexChange)
                // Convert stays disabled for blank input, so onConvert is never called with
                // nothing to transform.
                Button(onClick = onConvert, enabled = input.isNotBlank(), modifier = Modifier.fillMaxWidth()) { Text("转换") }
                // Collapsing uses the same toggle callback that opened the editor.
                OutlinedButton(onClick = onToggleEditing, modifier = Modifier.fillMaxWidth()) { Text("收起") }
            }
            else -> OutlinedButton(onClick = onToggleEditing, modifier = Modifier.fillMaxWidth()) { Text("生成花样文本") }
        }
    }
}

/**
 * The copy button passes the message that copyMessage returns to toast, together with the given
 * scope and tool context.
 */
@Composable
internal fun SpecialTextFancyResult(fancyResult: String, androidContext: Context, scope: CoroutineScope, toolContext: ToolContext) {
    Card { CopyableResult("花样结果", fancyResult) { toast(scope, toolContext, copyMessage(androidContext, fancyResult)) } }
}
