/*
 * Builds a watermark editor that lets the user pick an image with the system photo picker, adjust
 * the watermark settings and view the generated bitmap. Each view-model state flow is collected
 * into Compose state, so any change recomposes the matching row. Each settings row receives the
 * view model together with its current value. A separate collector turns view-model messages into
 * toasts.
 */
package com.telvonex.app.tools.watermark

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun WatermarkScreen(vm: WatermarkViewModel = viewModel()) {
    val context = LocalContext.current
    // Lifecycle-aware collection pauses while the screen is below STARTED and resumes with the
    // latest value when it returns.
    val source by vm.source.collectAsStateWithLifecycle()
    val text by vm.text.collectAsStateWithLifecycle()
    val alpha by vm.alpha.collectAsStateWithLifecycle()
    val angle by vm.angle.collectAsStateWithLifecycle()
    val size by vm.size.collectAsStateWithLifecycle()
    val spacing by vm.spacing.collectAsStateWithLifecycle()
    val textColor by vm.textColorArgb.collectAsStateWithLifecycle()
    val result by vm.result.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()

    // Keyed on vm, so the collector starts once per view model and is not restarted by
    // recomposition.
    LaunchedEffect(vm) { vm.messages.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }

    // A cancelled pick returns null, which is ignored so the current source is kept.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> if (uri != null) vm.setImage(uri) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "pick") {
            Row {
                OutlinedButton(onClick = {
                    launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                }) {
                    // Label switches once an image has been picked
                    Text(if (source == null) "选择图片" else "换一张图")
                }
            }
        }
        // Fixed string keys let LazyColumn keep each row's identity when the result row appears or
        // disappears below them.
        item(key = "text") { TextItem(vm, text) }
        item(key = "alpha") { AlphaItem(vm, alpha) }
        item(key = "angle") { AngleItem(vm, angle) }
        item(key = "size") { SizeItem(vm, size) }
        item(key = "spacing") { SpacingItem(vm, spacing) }
        item(key = "color") { ColorItem(vm, textColor) }
        item(key = "generate") { GenerateItem(vm, source, text, busy) }
        // The result row exists only while result is non-null.
        result?.let { bmp -> item(key = "result") { ResultItem(bmp, vm) } }
    }
}
