/*
 * Morse screen: a mode choice (encode or decode), the input and a convert button. A success shows
 * MorseScreenItemContent's result card; a failure or empty input goes to the snackbar.
 */
package com.telvonex.app.tools.morse

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ChoiceChips
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.morse.logic.MorseCodec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The mode, input and last result are kept with rememberSaveable, so they survive configuration
 * changes. The result is cleared on mode switch and replaced on every convert.
 */
@Composable
fun MorseScreen(ctx: ToolContext) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a MutableState object rather than a delegated var, because the whole state is handed
    // to MorseScreenItemContent below.
    val encode = rememberSaveable { mutableStateOf(true) }
    var input by rememberSaveable { mutableStateOf("") }
    var result by rememberSaveable { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "mode") {
            ChoiceChips(listOf("文字 → 电码", "电码 → 文字"), if (encode.value) 0 else 1) {
                // Clearing the result on switch keeps output from the old direction from showing
                // under the new mode.
                encode.value = it == 0
                result = null
            }
        }
        item(key = "input") {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(if (encode.value) "文字" else "电码（字母间空格，单词间 /）") },
                minLines = 3,
            )
        }
        item(key = "run") {
            // The result is set to the Success text or to null, so a failed or empty run also
            // removes the previous output. Only the snackbar explains why.
            Button(onClick = {
                val r = if (encode.value) MorseCodec.encode(input) else MorseCodec.decode(input)
                result = (r as? MorseCodec.Result.Success)?.text
                if (r is MorseCodec.Result.Failed) morseToast(scope, ctx, r.message)
                if (r == MorseCodec.Result.Empty) morseToast(scope, ctx, "请先输入内容")
            }, modifier = Modifier.fillMaxWidth()) { Text(if (encode.value) "编码" else "解码") }
        }
        // The returned value is invoked with the item's LazyItemScope as its receiver.
        result?.let { text ->
            item(key = "result") { MorseScreenItemContent(context, text, scope, ctx, encode)(this) }
        }
    }
}

/** 结果文字，等宽显示点划。 */
@Composable
internal fun MorseTextContent(text: String) {
    // A monospace font gives dots and dashes equal widths, so code groups line up across lines.
    Text(text, style = MaterialTheme.typography.bodyLarge.copy(fontFamily = FontFamily.Monospace))
}

/**
 * Shows the message in the tool's snackbar, not a Toast. showSnackbar suspends until the snackbar
 * is dismissed, so it runs in a coroutine on the caller's scope.
 */
internal fun morseToast(scope: CoroutineScope, ctx: ToolContext, message: String) {
    scope.launch { ctx.snackbar.showSnackbar(message) }
}
