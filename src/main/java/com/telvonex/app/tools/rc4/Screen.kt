/*
 * RC4 screen: text, key, charset and format (plain, hex, Base64) go to Rc4Cipher.encrypt or
 * decrypt. A success shows the result with a copy button; a failure or empty text/key shows a
 * toast (the tool gets no ToolContext, so no snackbar).
 */
package com.telvonex.app.tools.rc4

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ChoiceChips
import com.telvonex.app.tools.CopyableResult
import com.telvonex.app.tools.copyMessage
import com.telvonex.app.tools.rc4.logic.Rc4Cipher
import com.telvonex.app.tools.rc4.logic.Rc4Cipher.TextCharset
import com.telvonex.app.tools.rc4.logic.Rc4Cipher.TextFormat

/**
 * Takes no parameters and reports through Toast. Text, key, charset, format and the last output
 * are all saved across configuration changes.
 */
@Composable
fun Rc4Page() {
    val context = LocalContext.current
    var text by rememberSaveable { mutableStateOf("") }
    var key by rememberSaveable { mutableStateOf("") }
    var charset by rememberSaveable { mutableStateOf(TextCharset.UTF_8) }
    // Hex is the default way ciphertext is written and read.
    var format by rememberSaveable { mutableStateOf(TextFormat.HEX) }
    var output by rememberSaveable { mutableStateOf<String?>(null) }
    fun toast(message: String) = Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    // Every run replaces the output with the Success text or with null, so a failed or empty run
    // clears the old result. Failed shows its own message; Empty shows a prompt for both fields.
    fun show(result: Rc4Cipher.Result) {
        output = (result as? Rc4Cipher.Result.Success)?.text
        if (result is Rc4Cipher.Result.Failed) toast(result.message)
        if (result == Rc4Cipher.Result.Empty) toast("请输入文本和密钥")
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "text") {
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth(), label = { Text("明文或密文") }, minLines = 3)
        }
        item(key = "key") {
            OutlinedTextField(key, { key = it }, Modifier.fillMaxWidth(), label = { Text("密钥") }, singleLine = true)
        }
        // The chip index maps to TextCharset.entries by ordinal, so the label order follows the
        // enum's order. The format chips below work the same way.
        item(key = "charset") { ChoiceChips(TextCharset.entries.map { it.label }, charset.ordinal) { charset = TextCharset.entries[it] } }
        // The format names how ciphertext is written: encrypt outputs it, decrypt reads its input in it.
        item(key = "format") { ChoiceChips(TextFormat.entries.map { it.label }, format.ordinal) { format = TextFormat.entries[it] } }
        item(key = "actions") {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both buttons pass the same four current values. Decrypt therefore reads the text
                // in whatever format is selected at the moment.
                Button(onClick = { show(Rc4Cipher.encrypt(text, key, charset, format)) }, modifier = Modifier.weight(1f)) { Text("加密") }
                Button(onClick = { show(Rc4Cipher.decrypt(text, key, charset, format)) }, modifier = Modifier.weight(1f)) { Text("解密") }
            }
        }
        // The card stays until the next run replaces or clears the output.
        output?.let { result ->
            item(key = "output") { Card { CopyableResult("结果", result) { toast(copyMessage(context, result)) } } }
        }
    }
}
