package com.telvonex.app.tools.solidcolor

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvonex.app.core.ui.ColorPickerRow

/**
 * Reads all state from the view model and sends every user action back to it, so the view model
 * must outlive recompositions; the default viewModel() keeps one instance per owner.
 */
@Composable
fun SolidColorScreen(
    model: SolidColorViewModel = viewModel()
) {
    val context = LocalContext.current

    // Each flow is collected only while the lifecycle is at least STARTED, and any new value
    // recomposes the screen.
    val color by model.color.collectAsStateWithLifecycle()
    val hex by model.hexInput.collectAsStateWithLifecycle()
    val width by model.width.collectAsStateWithLifecycle()
    val height by model.height.collectAsStateWithLifecycle()
    val result by model.result.collectAsStateWithLifecycle()
    val resultColor by model.resultColor.collectAsStateWithLifecycle()

    // Keyed on model, so the collector starts once and stays active while the screen is in
    // composition; every message becomes its own short Toast.
    LaunchedEffect(model) {
        model.messages.collect { msg ->
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // 拆解当前色值
    val r = (color shr 16) and 0xFF
    // Unpacks the packed ARGB int, e.g. 0xFF3366CC gives r=51, g=102, b=204; the alpha byte is
    // ignored here.
    val g = (color shr 8) and 0xFF
    val b = color and 0xFF
    // Color(Int) reads the same int as ARGB, so the preview keeps the alpha byte.
    val previewColor = Color(color)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // 实时预览色块
        item(key = "preview") {
            // Fills the width and stays square because of aspectRatio(1f).
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(previewColor)
            )
        }

        // 取色器
        item(key = "picker") {
            ColorPickerRow(
                title = "颜色",
                colorValue = color,
                onColorChange = { model.setColor(it) }
            )
        }

        // HEX 输入
        item(key = "hex") {
            HexInputItem(model = model, hex = hex)
        }

        // RGB 滑块
        item(key = "sliders") {
            SlidersItem(r = r, g = g, b = b, model = model)
        }

        // 尺寸输入
        item(key = "size") {
            SizeItem(
                model = model, width = width, height = height
            )
        }

        // 生成按钮
        item(key = "generate") {
            GenerateItem(model = model)
        }

        // 生成结果
        val bmp = result
        // Copying the delegated property into a local val lets the null check smart-cast bmp.
        if (bmp != null) {
            // The result item exists only once a bitmap is present, and its fixed key keeps the
            // other items' identities stable when it appears.
            item(key = "result") {
                ResultItem(
                    bmp = bmp,
                    model = model,
                    resultColor = resultColor,
                    color = color
                )
            }
        }
    }
}
