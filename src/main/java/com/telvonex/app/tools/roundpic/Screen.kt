/*
 * Builds the screen for rounding an image's corners: the user picks a photo, sets a percentage on
 * a slider, asks the view model to generate the result, then previews and saves it. Every value
 * shown comes from StateFlows on RoundPicViewModel, collected so they stop updating while the
 * lifecycle is stopped. Every button and the slider only call view-model methods, so all
 * processing and state changes happen there. One-off messages from the view model appear as
 * toasts.
 */
package com.telvonex.app.tools.roundpic

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlin.math.roundToInt

@Composable
fun RoundPicScreen(vm: RoundPicViewModel = viewModel()) {
    val context = LocalContext.current
    val source by vm.source.collectAsStateWithLifecycle()
    val radiusPercent by vm.radiusPercent.collectAsStateWithLifecycle()
    val result by vm.result.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()

    // 一次性消息以 Toast 显示。
    LaunchedEffect(vm) {
        vm.messages.collect { text ->
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
        }
    }

    // The photo picker returns null when the user cancels, so a cancelled pick leaves the current
    // source unchanged.
    val pickImage =
        rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            if (uri != null) vm.setImage(uri)
        }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Fixed item keys keep each row's identity stable when the result row appears or
        // disappears.
        item(key = "pick") {
            OutlinedButton(
                onClick = {
                    pickImage.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                },
            ) {
                Text(if (source == null) "选择图片" else "换一张图")
            }
        }

        item(key = "radius") {
            // 滑块直接使用 ViewModel 持有的百分比（0..50）。
            Slider(
                value = radiusPercent.toFloat(),
                onValueChange = { vm.setRadiusPercent(it.roundToInt()) },
                valueRange = 0f..50f,
                modifier = Modifier.fillMaxWidth(),
                enabled = true,
            )
            Text("圆角半径：${radiusPercent}%")
        }

        item(key = "generate") {
            Button(
                onClick = { vm.generate() },
                enabled = source != null && !busy,
            ) {
                Text(if (busy) "处理中…" else "生成圆角图片")
            }
        }

        // The preview and save row exist only once a result bitmap is present.
        result?.let { bmp ->
            item(key = "result") {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "处理结果：带圆角的图片",
                        modifier = Modifier
                            .fillMaxWidth()
                            .aspectRatio(
                                (bmp.width.toFloat()
                                    .takeIf { it > 0 } ?: 1f) / (bmp.height.toFloat()
                                    .takeIf { it > 0 } ?: 1f),
                            ),
                    )
                    Button(
                        onClick = { vm.saveResult() },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text("保存圆角后的图片")
                    }
                }
            }
        }

    }
}
