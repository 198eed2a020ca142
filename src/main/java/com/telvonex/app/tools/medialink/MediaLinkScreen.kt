/*
 * The image-to-link tool: the address of the image-upload website the user picks is kept as a
 * setting (private preferences "telvonex_medialink"), and a button opens it in the browser, where the
 * upload gives a shareable link. No site is built in.
 */
package com.telvonex.app.tools.medialink

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.telvonex.app.core.util.IntentUtil

@Composable
fun MediaLinkScreen() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("telvonex_medialink", Context.MODE_PRIVATE) }
    var site by remember { mutableStateOf(prefs.getString("site", "").orEmpty()) }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "在浏览器中打开你常用的图片上传网站，上传图片后复制网站给出的链接即可分享。",
            style = MaterialTheme.typography.bodyMedium,
        )
        OutlinedTextField(
            value = site,
            onValueChange = { site = it; prefs.edit().putString("site", it.trim()).apply() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("上传网站地址") },
            placeholder = { Text("https://…") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Button(
            onClick = {
                if (!IntentUtil.openWebLink(context, site.trim())) {
                    Toast.makeText(context, "没有可打开该网址的应用", Toast.LENGTH_SHORT).show()
                }
            },
            enabled = site.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text("打开上传网站") }
    }
}
