/*
 * Builds the pencil-sketch tool screen as one scrolling list of sections: pick an image, set the
 * stroke radius, generate, and then view, save or share the result. All state lives in
 * SketchViewModel, and this composable only reads its flows and forwards user actions to it. The
 * flow is: a picked Uri goes to setImage, which fills source; generate sets busy and then result;
 * the result section appears only once result is non-null. One-off text from the model's messages
 * flow is shown as toasts.
 */
package com.telvonex.app.tools.sketch

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AddPhotoAlternate
import androidx.compose.material.icons.outlined.Brush
import androidx.compose.material.icons.outlined.Draw
import androidx.compose.material.icons.outlined.Save
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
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
fun SketchScreen(model: SketchViewModel = viewModel()) {
    val context = LocalContext.current
    // Each flow is collected only while the lifecycle is at least STARTED, so collection stops
    // while the screen is in the background and recomposition follows every new value.
    val source by model.source.collectAsStateWithLifecycle()
    val radius by model.radius.collectAsStateWithLifecycle()
    val result by model.result.collectAsStateWithLifecycle()
    val busy by model.busy.collectAsStateWithLifecycle()

    // Keyed on model so the collector starts once and restarts only if a different model instance
    // is passed; collect suspends for as long as this stays in composition, so every message
    // becomes one short toast.
    LaunchedEffect(model) {
        model.messages.collect { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
    }

    // The callback gets null when the user backs out of the picker, and that case is ignored so an
    // already chosen image stays in place.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) model.setImage(uri)
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // 选图
        item(key = "pick") {
            // Uses ImageOnly so the system picker hides videos; the button label changes to
            // "change image" once a source exists.
            ToolSection(title = "导入图片", icon = Icons.Outlined.AddPhotoAlternate) {
                Row {
                    OutlinedButton(
                        onClick = {
                            pick.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                        },
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(if (source == null) "选择图片" else "换一张图")
                    }
                }

                // The preview is capped at 260dp tall so a portrait photo cannot push the
                // remaining sections far down the list.
                source?.let {
                    ImagePreview(
                        bitmap = it,
                        label = "原图",
                        modifier = Modifier
                            .padding(top = 10.dp)
                            .heightIn(max = 260.dp)
                            .fillMaxWidth(),
                    )
                }
            }
        }


        // 笔触半径
        item(key = "radius") {
            // The text field and the slider both write through setRadius and both read radius, so
            // each always shows the other's latest value. Input that does not parse as an Int,
            // such as "12a" or an empty field, sends nothing. The field then recomposes back to
            // the current radius, so it cannot be left blank.
            ToolSection(
                title = "笔触半径",
                icon = Icons.Outlined.Brush,
                trailing = {
                    OutlinedTextField(
                        value = radius.toString(),
                        onValueChange = { it.toIntOrNull()?.let(model::setRadius) },
                        singleLine = true,
                        label = { Text("半径") },
                        modifier = Modifier.width(120.dp),
                    )
                },
            ) {
                // The float position is truncated, not rounded, so dragging to 57.8 sets 57. The
                // range comes from the validator's bounds rather than literals here.
                Slider(
                    value = radius.toFloat(),
                    onValueChange = { model.setRadius(it.toInt()) },
                    valueRange = SketchValidator.MIN_RADIUS.toFloat()..SketchValidator.MAX_RADIUS.toFloat(),
                )
                Text(
                    "半径越大线条越粗、细节越少（1–10）。可直接输入精确值。",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // 生成
        item(key = "generate") {
            ToolSection(title = "生成素描", icon = Icons.Outlined.Draw) {
                // Disabled until an image is picked and while a run is in progress, so generate
                // cannot start a second run on top of a pending one.
                Button(
                    onClick = model::generate,
                    enabled = source != null && !busy,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    if (busy) {
                        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(Icons.Outlined.Draw, contentDescription = null)
                    }
                    Spacer(Modifier.width(6.dp))
                    // busy is checked first, so while a run is in progress the label reads
                    // "generating" even if source were to become null.
                    Text(
                        when {
                            busy -> "正在生成…"
                            source == null -> "请先选择一张图片"
                            else -> "生成素描"
                        },
                    )
                }
            }
        }

        // 结果（生成后才出现）
        result?.let { sketch ->
            item(key = "result") {
                // This item is emitted only while result is non-null, so the list gains the
                // "result" entry after the first successful run. The stable key keeps its position
                // when the preceding items recompose.
                ToolSection(title = "结果", icon = Icons.Outlined.Visibility) {
                    ImagePreview(
                        bitmap = sketch,
                        label = "素描结果",
                        modifier = Modifier
                            .heightIn(max = 420.dp)
                            .fillMaxWidth(),
                    )
                    Row(modifier = Modifier.padding(top = 10.dp)) {
                        // Save writes the model's current result; share receives the bitmap captured
                        // by this let, which is that same result as shown on screen.
                        OutlinedButton(
                            onClick = { model.saveResult() },
                            modifier = Modifier.weight(1f),
                        ) {
                            Icon(Icons.Outlined.Save, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("保存到相册")
                        }
                        OutlinedButton(
                            onClick = { model.share(sketch) },
                            modifier = Modifier.weight(1f),
                        ) {
                            Icon(Icons.Outlined.Share, contentDescription = null)
                            Spacer(Modifier.width(6.dp))
                            Text("分享/复制")
                        }
                    }
                }
            }
        }
    }
}
