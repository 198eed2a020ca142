/*
 * Renders a screen where the user enters a URL, asks the view model to load it, and shows the
 * returned page source with a copy action. Four view-model flows (source, info, truncated, busy)
 * are collected lifecycle-aware and decide which LazyColumn items appear. The typed URL is kept
 * locally in rememberSaveable, not in the view model. User actions go back only through vm.fetch
 * and vm.clear. One-off text from vm.messages is shown as Android toasts, while the copy
 * confirmation goes through the tool's snackbar.
 */
package com.telvonex.app.tools.webcode

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalvoza.app.R
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.launch

@Composable
fun WebCodeScreen(
    ctx: ToolContext,
    vm: WebCodeViewModel = viewModel(),
) {
    val context = LocalContext.current
    // showSnackbar is a suspend function and click handlers are not coroutines, so this
    // composition-bound scope launches it.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed URL across configuration changes such as rotation.
    val urlInput = rememberSaveable { mutableStateOf("") }

    // Shows a message in the tool's snackbar host.
    fun toast(message: String) {
        scope.launch { ctx.snackbar.showSnackbar(message) }
    }

    val source by vm.source.collectAsStateWithLifecycle()
    val info by vm.info.collectAsStateWithLifecycle()
    val truncated by vm.truncated.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()

    // Keyed on vm, so collection restarts only if a different view model instance is passed. It
    // stops when the screen leaves composition.
    LaunchedEffect(vm) {
        vm.messages.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Stable keys let LazyColumn track each item as the optional info, truncated, source and
        // empty items appear and disappear.
        item(key = "input") {
            OutlinedTextField(
                value = urlInput.value,
                onValueChange = { urlInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.webcode_url_label)) },
                placeholder = { Text(stringResource(R.string.webcode_url_placeholder)) },
                singleLine = true,
                trailingIcon = {
                    if (urlInput.value.isNotEmpty()) {
                        // Resets both the field and the view-model state, so old results do not
                        // stay on screen after the URL is cleared.
                        IconButton(onClick = { urlInput.value = ""; vm.clear() }) {
                            Icon(Icons.Filled.Close, contentDescription = stringResource(R.string.cd_clear))
                        }
                    }
                },
            )
        }

        item(key = "action") {
            // Passes the text exactly as typed. The button is disabled while busy is true, so it
            // cannot call fetch again until busy turns false.
            Button(
                onClick = { vm.fetch(urlInput.value) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.webcode_load))
            }
        }

        info?.let { text ->
            item(key = "info") {
                Text(text, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Shown independently of source, and placed above it so the warning is seen before the
        // long source text.
        if (truncated) item(key = "truncated") {
            Text(
                stringResource(R.string.webcode_truncated),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        source?.let { src ->
            item(key = "source") {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // getSystemService can return null, and the safe call then skips copying.
                        // The confirmation snackbar is still shown either way.
                        TextButton(onClick = {
                            val clipboard = context.getSystemService(ClipboardManager::class.java)
                            clipboard?.setPrimaryClip(ClipData.newPlainText("source", src))
                            toast(context.getString(R.string.webcode_copied))
                        }) {
                            Text(stringResource(R.string.webcode_copy))
                        }
                        // Lets the user select part of the source. The monospace font keeps
                        // indentation in the markup aligned.
                        SelectionContainer {
                            Text(
                                src,
                                fontFamily = FontFamily.Monospace,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }

        // The hint appears only when nothing is loaded and no load is running. For example, with
        // busy true and source null, only the input, the disabled button and any info text are
        // shown.
        if (source == null && !busy) item(key = "empty") {
            Text(
                stringResource(R.string.webcode_empty),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
