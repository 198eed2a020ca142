/*
 * Base64 screen: the user types text or Base64, picks a charset and encodes or decodes it with
 * Base64Codec. A success shows the result with a copy button; a failure or empty input shows a
 * toast (the tool gets no ToolContext, so no snackbar).
 */
package com.telvonex.app.tools.base64

import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ChoiceChips
import com.telvonex.app.tools.CopyableResult
import com.telvonex.app.tools.base64.logic.Base64Codec
import com.telvonex.app.tools.copyMessage

private val CHARSETS = listOf("UTF-8", "GBK", "GB18030", "UTF-16", "ISO-8859-1", "US-ASCII")

@Composable
fun Base64Screen() {
    val context = LocalContext.current
    var input by rememberSaveable { mutableStateOf("") }
    var charset by rememberSaveable { mutableIntStateOf(0) }
    var output by rememberSaveable { mutableStateOf<String?>(null) }
    fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    fun show(result: Base64Codec.Result) {
        output = (result as? Base64Codec.Result.Success)?.text
        if (result is Base64Codec.Result.Failed) toast(result.message)
        if (result == Base64Codec.Result.Empty) toast("请先输入内容")
    }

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
                label = { Text("文字或 Base64") },
                minLines = 3,
            )
        }
        item(key = "charset") { ChoiceChips(CHARSETS, charset) { charset = it } }
        item(key = "actions") {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = { show(Base64Codec.encode(input, CHARSETS[charset])) }, modifier = Modifier.weight(1f)) { Text("加密") }
                Button(onClick = { show(Base64Codec.decode(input, CHARSETS[charset])) }, modifier = Modifier.weight(1f)) { Text("解密") }
            }
        }
        output?.let { text ->
            item(key = "output") { Card { CopyableResult("结果", text) { toast(copyMessage(context, text)) } } }
        }
    }
}
