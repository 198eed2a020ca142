/*
 * Compose screen for turning typed text into an image: the user picks a picture, enters text,
 * chooses a font size and a background colour, asks the view model to generate the result, then
 * previews and saves it. Every displayed value comes from a view-model flow collected with
 * lifecycle awareness, and every control writes back only through a view-model setter, so the view
 * model is the single source of state. One-shot messages from the view model become Toasts. Saving
 * writes the bitmap on the IO dispatcher, then shares the returned Uri and reports success or
 * failure.
 */
package com.telvonex.app.tools.textimage

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.telvonex.app.core.util.saveBitmapToGallery
import com.telvonex.app.core.util.shareUri
import kotlin.math.roundToInt

/* ===========================================================
 * 文字转图：选图 / 文本 / 字号 / 背景 / 生成 / 预览 / 保存
 * =========================================================== */

@Composable
fun TextImageScreen(vm: TextImageViewModel = viewModel()) {
    // Captured once so the message collector below can show Toasts without reading composition
    // locals from inside a coroutine.
    val ctx = LocalContext.current
    // Each flow is collected separately, so a change to any one of them recomposes the screen with
    // the new value.
    val source by vm.source.collectAsStateWithLifecycle()
    val text by vm.text.collectAsStateWithLifecycle()
    val fontSize by vm.fontSize.collectAsStateWithLifecycle()
    val backgroundArgb by vm.backgroundArgb.collectAsStateWithLifecycle()
    val result by vm.result.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()

    // 一次性结果消息 → Toast
    LaunchedEffect(vm) {
        // The LaunchedEffect is keyed on vm, so this collector starts once and restarts only if
        // the view-model instance changes. collect suspends for as long as the effect is in
        // composition, and each emitted message is shown once.
        vm.messages.collect { msg ->
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // The picker returns null when the user cancels, so only a real Uri reaches setImage and the
    // current source stays as it was.
    val pickLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? -> uri?.let { vm.setImage(it) } }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // ---- 选图 ----
        item(key = "pick") {
            OutlinedButton(
                onClick = {
                    pickLauncher.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
            ) {
                // The label switches once a source image exists, so the same button also replaces
                // the image.
                Text(if (source == null) "选择图片" else "换一张图")
            }
        }

        // ---- 待写入文字 ----
        item(key = "text") {
            // The field displays vm.text rather than local state, so whatever setText stores,
            // including any trimming or rejection, is what the user sees.
            OutlinedTextField(
                value = text,
                onValueChange = vm::setText,
                label = { Text("输入文字") },
                minLines = 2,
                maxLines = 5,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // ---- 字号滑条 ----
        item(key = "fontSize") {
            Column {
                Text(text = "字号：${fontSize}px")
                Spacer(Modifier.height(4.dp))
                // The slider reports Floats, rounded here to the stored size (setFontSize clamps),
                // and the track is bounded by the FONT_SIZE_MIN and FONT_SIZE_MAX constants.
                Slider(
                    value = fontSize.toFloat(),
                    onValueChange = { vm.setFontSize(it.roundToInt()) },
                    valueRange = TextImageConstants.FONT_SIZE_MIN.toFloat()..
                        TextImageConstants.FONT_SIZE_MAX.toFloat(),
                )
            }
        }

        // ---- 背景色 ----
        item(key = "background") {
            Column {
                Text(text = "背景色")
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Each preset pairs an ARGB value with its chip label, and that value is
                    // passed straight to setBackgroundColor.
                    val presets = listOf(
                        TextImageConstants.BACKGROUND_WHITE to "白",
                        TextImageConstants.BACKGROUND_BLACK to "黑",
                        TextImageConstants.BACKGROUND_TRANSPARENT to "透明",
                    )
                    presets.forEach { (argb, label) ->
                        val selected = backgroundArgb == argb
                        FilterChip(
                            selected = selected,
                            onClick = { vm.setBackgroundColor(argb) },
                            label = { Text(label) },
                        )
                    }
                }
            }
        }

        // ---- 生成按钮 + 进度 ----
        item(key = "generate") {
            Column {
                // Generation is allowed only when no job is running, an image is chosen and the
                // text is non-empty. Whitespace-only text still counts as non-empty.
                Button(
                    onClick = { vm.generate() },
                    enabled = !busy && source != null && text.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("生成图片") }
                // While busy, the button is disabled and an indeterminate bar plus a status line
                // appear under it.
                if (busy) {
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(4.dp))
                    Text(
                        text = "处理中…",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        // ---- 结果预览 + 保存 ----
        result?.let { res ->
            item(key = "result") {
                val context = LocalContext.current
                // This flag is remembered inside the result item, so it exists only while a result
                // is shown.
                var saving by remember { mutableStateOf(false) }
                Column {
                    Text(text = "结果预览")
                    Spacer(Modifier.height(8.dp))
                    // asImageBitmap wraps the Android bitmap for Compose. ContentScale.Fit scales
                    // it to the full width while keeping its aspect ratio.
                    Image(
                        bitmap = res.asImageBitmap(),
                        contentDescription = "生成结果预览",
                        modifier = Modifier.fillMaxWidth(),
                        contentScale = ContentScale.Fit,
                    )
                    Spacer(Modifier.height(8.dp))
                    // The early return adds to the disabled state, so a second tap that arrives
                    // before recomposition cannot start a second save.
                    OutlinedButton(
                        onClick = {
                            if (saving) return@OutlinedButton
                            saving = true
                            CoroutineScope(Dispatchers.Main).launch {
                                // The write runs on the IO dispatcher. A null Uri is the failure
                                // signal that drives both the share and the Toast text below.
                                val uri = withContext(Dispatchers.IO) {
                                    context.saveBitmapToGallery(
                                        res,
                                        vm.currentMime,
                                        folder = TextImageViewModel.SAVE_FOLDER,
                                    )
                                }
                                // The flag is cleared on the main dispatcher before sharing, so
                                // the button is enabled again whatever the outcome.
                                saving = false
                                // Sharing uses the same MIME type the file was saved with and
                                // happens only after a successful save.
                                uri?.let { context.shareUri(it, vm.currentMime) }
                                Toast.makeText(
                                    context,
                                    if (uri != null) "已保存到相册" else "保存失败",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        },
                        enabled = !saving,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(if (saving) "保存中…" else "保存到相册") }
                }
            }
        }
    }
}
