/*
 * Renders a tool screen that lets the user pick an image with the system photo picker, passes the
 * chosen Uri to the view model, and shows what comes back: a preview of the image, a busy
 * indicator, one tappable row per colour swatch, and empty-state text. The bitmap, swatch list and
 * busy flag are collected from view-model flows with lifecycle awareness, so every change
 * recomposes the list. A separate message flow is turned into toasts. Tapping a swatch copies its
 * hex string to the clipboard.
 */
package com.telvonex.app.tools.imagecolor

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.ToolContext

/**
 * 取色屏：选图 → 提取主题色 → 列色卡（点击复制 hex）。
 */
@Composable
fun ImageColorScreen(
    ctx: ToolContext,
    vm: ImageColorViewModel = viewModel()
) {
    // The toast collector and the swatch click lambdas both capture this context, so it is read
    // once here.
    val context = LocalContext.current
    val bitmap by vm.bitmap.collectAsStateWithLifecycle()
    val swatches by vm.swatches.collectAsStateWithLifecycle()
    val busy by vm.busy.collectAsStateWithLifecycle()

    // Keyed on the view model, so collection restarts only when a different instance is supplied,
    // and it stops when the screen leaves composition.
    LaunchedEffect(vm) {
        vm.messages.collect { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // A null Uri means the user closed the picker without choosing, so the current image and
    // swatches stay unchanged.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia(),
        onResult = { uri -> if (uri != null) vm.setImage(uri) }
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item(key = "pick") {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The delegated state is copied into a local val so the null check smart-casts to
                // a non-null bitmap.
                val bmp = bitmap
                if (bmp != null) {
                    Image(
                        bitmap = bmp.asImageBitmap(),
                        contentDescription = "选中的图片",
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(12.dp))
                    )
                }
                Button(
                    onClick = {
                        launcher.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                ) {
                    // The button label follows the same bitmap state, so it switches to the
                    // "change image" text once any image has loaded.
                    Text(if (bitmap == null) "选择图片" else "换一张图片")
                }
                // The spinner row is shown only while the view model reports work in progress.
                if (busy) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text(
                            "正在取色…",
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
        }

        // LazyColumn needs unique keys, so no two swatches in the list may share the same name and
        // hex pair.
        items(swatches, key = { it.name + it.hex }) { sw ->
            SwatchRow(
                swatch = sw,
                onClick = remember(context, sw) {
                    {
                        // The confirmation toast depends on copyText's Boolean result; when it
                        // returns false, the tap shows nothing.
                        if (ClipboardUtil.copyText(context, sw.hex)) {
                            Toast
                                .makeText(context, "已复制 ${sw.hex}", Toast.LENGTH_SHORT)
                                .show()
                        }
                    }
                }
            )
        }

        // The error text needs all three conditions. An image must be loaded, extraction must be
        // finished, and no swatches can be present. While busy is true, an empty list is treated
        // as still loading, not as a failure.
        if (bitmap != null && swatches.isEmpty() && !busy) {
            item(key = "empty-swatches") {
                Text(
                    "未能从图片提取颜色，请换一张。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error
                )
            }
        }

        // The usage hint appears only before the first image is chosen. After that, the preview
        // and the swatch rows take its place.
        if (bitmap == null) {
            item(key = "empty") {
                Text(
                    "选一张图片，工具会从中提取 6 个颜色槽位（vibrant / muted / dominant，亮 / 暗调）。点击色块复制 hex。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

/**
 * Draws one swatch as a rounded, clickable row filled with its own colour, with the name and hex
 * on the left and the population on the right.
 */
@Composable
private fun SwatchRow(
    swatch: com.telvonex.app.tools.imagecolor.logic.ThemeColor.ThemeSwatch,
    onClick: () -> Unit
) {
    // parseColor throws on a malformed hex string, and runCatching turns that into a gray
    // background, so the row still renders.
    val c = runCatching {
        androidx.compose.ui.graphics.Color(android.graphics.Color.parseColor(swatch.hex))
    }.getOrDefault(androidx.compose.ui.graphics.Color.Gray)
    // The text colour is picked from the raw hex for contrast: near-black on light swatches, white
    // on the rest.
    val onSwatch = if (com.telvonex.app.tools.imagecolor.logic.ThemeColor.isLight(swatch.hex)) {
        androidx.compose.ui.graphics.Color(0xFF1A1A1A)
    } else {
        androidx.compose.ui.graphics.Color.White
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c)
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) lets the name and hex column take up the free width, which pushes the
        // population label to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = swatch.name,
                style = MaterialTheme.typography.titleSmall,
                color = onSwatch
            )
            Text(
                text = swatch.hex,
                style = MaterialTheme.typography.bodyMedium,
                color = onSwatch
            )
        }
        // Shows the swatch's population value as a pixel count.
        Text(
            text = "占 ${swatch.population} 像素",
            style = MaterialTheme.typography.bodySmall,
            color = onSwatch
        )
    }
}
