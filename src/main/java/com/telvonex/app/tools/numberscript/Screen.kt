/*
 * Number superscript/subscript screen: the input is converted as it is typed with
 * ScriptConverter, in the chosen direction, and NumberScriptItem shows the result with a copy
 * button; empty input shows a hint instead.
 */
package com.telvonex.app.tools.numberscript

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ChoiceChips
import com.telvonex.app.tools.CopyableResult
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.copyMessage
import com.telvonex.app.tools.numberscript.logic.ScriptConverter.ScriptType
import com.telvonex.app.tools.numberscript.logic.ScriptConverter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * There is no convert button. The output is recomputed in composition whenever the input or
 * direction changes.
 */
@Composable
fun NumberScriptScreen(ctx: ToolContext) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var input by rememberSaveable { mutableStateOf("") }
    // The direction starts as superscript and is saved with the input across configuration
    // changes.
    var type by rememberSaveable { mutableStateOf(ScriptType.SUPER) }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "input") {
            OutlinedTextField(
                value = input,
                onValueChange = { input = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("输入文字") },
                placeholder = { Text("如 H2O、x(-1)") },
            )
        }
        // The chip index maps straight to ScriptType.entries, so the labels must stay in the
        // enum's declaration order. Index 1 selects the second entry.
        item(key = "type") { ChoiceChips(listOf("上标", "下标"), type.ordinal) { type = ScriptType.entries[it] } }
        // isEmpty, not isBlank, is tested here, so input of only spaces still goes to the
        // converter and shows its result.
        if (input.isEmpty()) {
            item(key = "empty") {
                Text("输入数字、+ - ( )，这里显示转换结果", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            // ScriptConverter.convert runs on each recomposition of this item. Its output is
            // passed as plain text to NumberScriptItem, together with the scope and tool context
            // for the copy message.
            item(key = "output") { NumberScriptItem(context, ScriptConverter.convert(input, type), scope, ctx) }
        }
    }
}

/**
 * The copy action launches a coroutine that shows the message copyMessage returns in the tool's
 * snackbar.
 */
@Composable
fun NumberScriptCardContent(context: Context, output: String, scope: CoroutineScope, ctx: ToolContext) {
    CopyableResult("转换结果", output) { scope.launch { ctx.snackbar.showSnackbar(copyMessage(context, output)) } }
}
