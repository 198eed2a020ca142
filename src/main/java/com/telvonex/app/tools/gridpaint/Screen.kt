/*
 * Builds a handwriting screen where the user draws one character at a time on a square practice
 * grid, then collects the drawn characters, spaces and line breaks into a strip shown above it and
 * saves that strip. Touch input on the square canvas goes straight to the view model as stroke
 * points, and the collected strokes come back as state that is redrawn as brush dabs. The strip
 * state is reduced to plain kinds, passed through layoutStrip using the measured width of the top
 * area, and the resulting placements are drawn as scaled bitmaps. The toolbar, the check button
 * and the save button all call the view model and show its messages through a snackbar.
 */
package com.telvonex.app.tools.gridpaint

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.SpaceBar
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.KeyboardReturn
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.gridpaint.logic.Brush
import com.telvonex.app.tools.gridpaint.logic.GridLineKind
import com.telvonex.app.tools.gridpaint.logic.GridPaint
import com.telvonex.app.tools.gridpaint.logic.StripKind
import com.telvonex.app.tools.gridpaint.logic.StripLayout
import com.telvonex.app.tools.gridpaint.logic.layoutStrip

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 田字格画句子：上区过去条、中区工具栏、输入画布与保存按钮。
 */
@Composable
fun GridPaintScreen(ctx: ToolContext, model: GridPaintViewModel = viewModel()) {
    // This scope outlives single clicks, so snackbars launched from button callbacks keep running
    // until the screen leaves composition.
    val scope = rememberCoroutineScope()
    val strokes by model.strokes.collectAsState()
    val strip by model.strip.collectAsState()
    val saving by model.saving.collectAsState()
    val density = LocalDensity.current
    // The dp sizes are turned into pixels because the view model and the layout work in pixels.
    // For example, at density 2.0 this gives 30px here and 100px for the cell below.
    val baseWidthPx = with(density) { Brush.BASE_WIDTH_DP.dp.toPx() }
    val cellPx = with(density) { 50.dp.toPx() }
    // Stays 0 until the top area reports its size, and the layout below waits for a nonzero value.
    var canvasWidth by remember { mutableFloatStateOf(0f) }
    // Gives the pixel brush width to the model after composition. The effect runs again only when
    // the pixel value changes, such as after a density change.
    LaunchedEffect(baseWidthPx) { model.baseWidthPx = baseWidthPx }

    // 过去态带 bitmap，转为纯逻辑 StripKind 交给 layoutStrip。
    val kinds = strip.map {
        // Only the kind of each item matters for layout, so the bitmaps are left out of what
        // layoutStrip receives.
        when (it) {
            is StripItem.Char -> StripKind.CHAR
            StripItem.Space -> StripKind.SPACE
            StripItem.Newline -> StripKind.NEWLINE
        }
    }
    // The layout is recomputed only when the kinds, the cell size or the measured width change.
    // Until the width is known, it falls back to an empty layout with zero height, so nothing is
    // placed.
    val layout = remember(kinds, cellPx, canvasWidth) {
        if (canvasWidth > 0f) {
            layoutStrip(kinds, cellPx, 50f, canvasWidth)
        } else {
            (StripLayout(emptyList(), 0f, 0f))
        }
    }

    // Layout from top to bottom: the strip takes whatever height is left, then the toolbar, the
    // square input canvas and the fixed-height save button.
    Column(Modifier.fillMaxSize()) {
        // ── ① 上区：过去条，占剩余高度，可滚动 ──
        Box(
            Modifier.weight(1f).fillMaxWidth().background(Color.White)
                .onSizeChanged { canvasWidth = it.width.toFloat() },
        ) {
            // Scrolling lets the strip grow taller than its box. The canvas inside takes its
            // height from the computed layout.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            ) {
                // With an empty strip, a hint is shown in place of the canvas.
                if (strip.isEmpty()) {
                    // 空状态提示
                    Text(
                        "在格子里写一个字，点 ✓ 收到上面，攒成一句话再保存",
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else {
                    // 过去条：按布局结果逐字绘制 bitmap。
                    Canvas(Modifier.fillMaxWidth().height(with(density) { layout.height.toDp() })) {
                        layout.placements.forEach { p ->
                            val item = strip.getOrNull(p.index) as? StripItem.Char ?: return@forEach
                            // getOrNull skips placements whose index is past the strip. Spaces and
                            // newlines use layout room but draw nothing, and a Char without a
                            // bitmap is skipped as well.
                            val bmp = (item.bitmap ?: return@forEach).asImageBitmap() // 占位槽：不画
                            // The whole bitmap is scaled into a square of the placement size at
                            // the placement position.
                            drawImage(
                                image = bmp,
                                srcOffset = IntOffset.Zero,
                                srcSize = IntSize(bmp.width, bmp.height),
                                dstOffset = IntOffset(p.x.toInt(), p.y.toInt()),
                                dstSize = IntSize(p.size.toInt(), p.size.toInt()),
                            )
                        }
                    }
                }
            }
        }

        // ── 中区工具栏（居中）：清空 / 空格 / 换行 / 删除过去态 ──
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
                tonalElevation = 3.dp,
            ) {
                Row(
                    Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Each button only calls the model. The delete button also passes a callback
                    // that shows the message it receives as a snackbar.
                    IconButton(onClick = { model.clearAll() }) { Icon(Icons.Outlined.Delete, contentDescription = "清空") }
                    IconButton(onClick = { model.addSpace() }) { Icon(Icons.Default.SpaceBar, contentDescription = "空格") }
                    IconButton(onClick = { model.addNewline() }) { Icon(Icons.Outlined.KeyboardReturn, contentDescription = "换行") }
                    IconButton(onClick = { model.deleteLast { toast(scope, ctx, it) } }) {
                        Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "删除过去态")
                    }
                }
            }
        }

        // ── ② 输入区 ──
        // 输入画布：正方形。
        Box(Modifier.fillMaxWidth().padding(horizontal = 40.dp).aspectRatio(1f)) {
            // The canvas is square because of aspectRatio(1f), so the width sent to the model is
            // also its height. Points arrive in canvas pixel coordinates.
            Canvas(
                Modifier.fillMaxSize().background(Color.White)
                    .onSizeChanged { model.canvasSizePx = it.width.toFloat() }
                    .pointerInput(Unit) {
                        // 按下开始一笔，拖动时逐点追加。
                        awaitPointerEventScope {
                            // pointerInput is keyed on Unit, so this loop is not restarted on
                            // recomposition. Each pass handles one stroke from touch-down to lift.
                            while (true) {
                                val down = awaitFirstDown()
                                // Every touch-down starts a new stroke in the model before any
                                // drag points are added.
                                model.startStroke(down.position.x, down.position.y)
                                // drag returns once the pointer with this id is lifted or
                                // cancelled. The loop then waits for the next touch-down.
                                drag(down.id) { change ->
                                    model.addPoint(change.position.x, change.position.y)
                                }
                            }
                        }
                    },
            ) {
                // Grid line coordinates are scaled by the smaller side, so they are treated as
                // fractions of the square.
                val s = size.minDimension
                // 田字格结构线：边框粗、其余细，对角线为虚线。
                val gridColor = Color(GridPaint.GRID_COLOR_ARGB)
                // Widths depend on the side length. For s = 600, border lines are 6px wide and the
                // rest 3px, and diagonals are dashed at 30px on and 24px off.
                GridPaint.gridLines().forEach { gl ->
                    val w = when (gl.kind) { GridLineKind.BORDER -> s * 0.0100f; else -> s * 0.0050f }
                    val effect = if (gl.kind == GridLineKind.DIAGONAL)
                        PathEffect.dashPathEffect(floatArrayOf(s * 0.0500f, s * 0.0400f), 0f) else null
                    drawLine(gridColor, Offset(gl.x1 * s, gl.y1 * s), Offset(gl.x2 * s, gl.y2 * s), strokeWidth = w, pathEffect = effect)
                }
                // 已提交笔画：逐 dab 画椭圆。
                strokes.forEach { stroke ->
                    Brush.strokeDabs(stroke, model.baseWidthPx).forEach { d ->
                        drawOval(Color.Black, topLeft = Offset(d.x - d.rx, d.y - d.ry), size = Size(d.rx * 2f, d.ry * 2f))
                    }
                }
            }
            // 右下 ✓：把当前字追加到过去条。
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp).size(48.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface,
                tonalElevation = 0.dp,
                shadowElevation = 0.dp,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.onBackground),
            ) {
                // The check button passes the same snackbar callback, so messages from commitChar
                // are shown the same way.
                IconButton(onClick = { model.commitChar { toast(scope, ctx, it) } }) { Icon(Icons.Default.Check, contentDescription = "完成") }
            }
        }

        Spacer(Modifier.height(12.dp))
        // The strip area's width goes along with the save request. The button is disabled while
        // the model reports that saving is in progress, which blocks overlapping saves.
        Button(
            onClick = { model.saveStrip(canvasWidth) { toast(scope, ctx, it) } },
            modifier = Modifier.fillMaxWidth().height(52.dp).padding(horizontal = 16.dp),
            enabled = !saving,
        ) { Text(if (saving) "保存中…" else "保存到相册") }
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * showSnackbar suspends, so it is launched in the screen's scope and not run inside the click
 * callback.
 */
private fun toast(scope: CoroutineScope, ctx: ToolContext, msg: String) {
    scope.launch { ctx.snackbar.showSnackbar(msg) }
}
