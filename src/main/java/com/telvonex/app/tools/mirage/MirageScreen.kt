/*
 * The hidden-image (mirage) screen: pick the surface picture (seen on white) and the hidden picture (seen on
 * black), set the hidden picture's strength, generate, then preview the result over white and over black and
 * save it. All state lives in MirageViewModel; its one-off messages show as toasts.
 */
package com.telvonex.app.tools.mirage

import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt

/**
 * Reads five flows from the view model and turns them into the list below. The generate button
 * works only when both pictures are set and no job is running. The result item exists only while a
 * result bitmap is held.
 */
@Composable
fun MirageScreen(vm: MirageViewModel = viewModel()) {
    val context = LocalContext.current
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and resumes
    // with the latest value, so the fields always show the view model's current state.
    val surface by vm.surface.collectAsStateWithLifecycle()
    val hidden by vm.hidden.collectAsStateWithLifecycle()
    val factor by vm.factor.collectAsStateWithLifecycle()
    val result by vm.result.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()

    // Keyed on vm, so collection starts once per view model instance and is cancelled when the
    // screen leaves composition. Each message becomes one short toast.
    LaunchedEffect(vm) { vm.messages.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() } }

    // A cancelled pick returns null and keeps the current picture.
    val pickSurface = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri?.let(vm::setSurface)
    }
    // Each picture has its own launcher, so each result reaches only its own setter, setSurface or
    // setHidden.
    val pickHidden = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
        uri?.let(vm::setHidden)
    }
    // One request is shared by both launchers. ImageOnly limits the picker to images.
    val request = PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "surface") { PickRow("表图", "白底下看到", surface) { pickSurface.launch(request) } }
        item(key = "hidden") { PickRow("里图", "黑底下看到", hidden) { pickHidden.launch(request) } }
        item(key = "factor") {
            Column {
                // Shows the factor as a whole percent. For example, 0.345 × 100 = 34.5 rounds to
                // 35%.
                Text("里图强度：${(factor * 100).roundToInt()}%")
                // The 0..1 range matches the factor range that the blend step scales the hidden
                // picture by.
                Slider(value = factor, onValueChange = vm::setFactor, valueRange = 0f..1f)
            }
        }
        item(key = "generate") {
            Button(
                onClick = vm::generate,
                enabled = surface != null && hidden != null && !busy,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                Text(
                    when {
                        busy -> "处理中…"
                        surface == null || hidden == null -> "请先选择表图和里图"
                        else -> "生成隐藏图"
                    },
                )
            }
        }
        // Adding the item only for a non-null result means the preview and save button appear
        // after the first successful generate.
        result?.let { bmp ->
            item(key = "result") {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("生成结果 ${bmp.width}×${bmp.height}")
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The same bitmap is drawn twice, once over white and once over black. Its
                        // alpha lets the background show through, so the two tiles show the
                        // surface view and the hidden view side by side.
                        listOf(Color.White to "白底预览", Color.Black to "黑底预览").forEach { (bg, label) ->
                            Image(
                                bmp.asImageBitmap(),
                                contentDescription = label,
                                modifier = Modifier.weight(1f).aspectRatio(bmp.width.toFloat() / bmp.height).background(bg),
                            )
                        }
                    }
                    // Saving acts on the result held by the view model, not on this composable's
                    // copy.
                    OutlinedButton(onClick = vm::saveResult, modifier = Modifier.fillMaxWidth().height(52.dp)) {
                        Text("保存到相册")
                    }
                }
            }
        }
    }
}

/**
 * The button label switches from "选择" to "换一张" once a bitmap is set. The 56 dp thumbnail appears
 * only for a non-null bitmap.
 */
@Composable
private fun PickRow(name: String, hint: String, bitmap: Bitmap?, onPick: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedButton(onClick = onPick) { Text(if (bitmap == null) "选择$name" else "换一张$name") }
        Text("$name：$hint", Modifier.weight(1f))
        bitmap?.let { Image(it.asImageBitmap(), contentDescription = name, modifier = Modifier.size(56.dp)) }
    }
}
