/*
 * Implements a Compose drawing board: drag gestures build an in-progress DrawStroke, which is
 * committed into a History of done and undone strokes when the drag ends, and the Canvas redraws
 * every done stroke plus the in-progress one. History survives configuration changes through
 * HistorySaver, which flattens each stroke into a delimited string. Toolbar buttons route undo,
 * redo and clear through DrawBoard, while dialogs edit brush type, width and colour in temporary
 * state that is applied only on confirm. Saving re-renders the done strokes off-screen with
 * android.graphics on an IO coroutine and writes the result to the gallery, reporting the outcome
 * through the tool's snackbar.
 */
package com.telvonex.app.tools.drawboard

import android.content.Context
import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Redo
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Circle
import androidx.compose.material.icons.filled.CropSquare
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.GridOn
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ShaderBrush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.drawboard.logic.BrushType
import com.telvonex.app.tools.drawboard.logic.DrawBoard
import com.telvonex.app.tools.drawboard.logic.DrawStroke
import com.telvonex.app.tools.drawboard.logic.History
import com.telvonex.app.tools.drawboard.logic.Pt
import com.telvonex.app.tools.qrcode.data.ImageSaver
import com.telvonex.app.tools.qrcode.ui.QrColorPickerDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 画板历史的保存格式：第一项为已完成笔画数，其后每项一条笔画
 * `类型序号|颜色|宽度|x,y;x,y;...`（先 done 后 undone）。
 */
private val HistorySaver = Saver<History, List<String>>(
    save = { h ->
        buildList {
            // The done count goes first so restore can split the flat list back into done and
            // undone; e.g. 2 done and 1 undone are saved as ["2", s1, s2, s3], and restore takes
            // the first two strokes as done and the rest as undone.
            add(h.done.size.toString())
            (h.done + h.undone).forEach { s ->
                add(buildString {
                    // The type is stored by enum ordinal, so reordering BrushType entries changes
                    // how previously saved state is read back.
                    append(s.type.ordinal); append('|')
                    append(s.colorArgb); append('|')
                    append(s.widthPx); append('|')
                    // Points are joined as "x,y" pairs separated by ';', so two points give
                    // "1.0,2.0;3.0,4.0".
                    s.points.forEachIndexed { i, p ->
                        if (i > 0) append(';')
                        append(p.x); append(','); append(p.y)
                    }
                })
            }
        }
    },
    restore = { list ->
        val doneCount = list.firstOrNull()?.toIntOrNull() ?: 0
        val strokes = list.drop(1).mapNotNull { line ->
            val parts = line.split('|')
            // A line with fewer than four '|' fields is skipped entirely rather than restored with
            // defaults.
            if (parts.size < 4) return@mapNotNull null
            // An unparsable ordinal becomes index 0, the first BrushType entry; only an
            // out-of-range index falls back to CURVE.
            val type = BrushType.entries.getOrNull(parts[0].toIntOrNull() ?: 0) ?: BrushType.CURVE
            // This fallback matches the screen's initial colour, so a corrupt colour field
            // restores with the default pen colour.
            val color = parts[1].toIntOrNull() ?: 0xFF000000.toInt()
            val width = parts[2].toFloatOrNull() ?: DrawBoard.DEFAULT_WIDTH_PX
            // An empty point field yields [""], which splits into a single part and is dropped, so
            // the stroke restores with no points.
            val pts = parts[3].split(';').mapNotNull { ps ->
                ps.split(',').let {
                    // The labelled return leaves only this point's lambda, so a pair with an
                    // unparsable coordinate is dropped while the rest of the stroke is kept.
                    if (it.size == 2) Pt(it[0].toFloatOrNull() ?: return@mapNotNull null,
                        it[1].toFloatOrNull() ?: return@mapNotNull null) else null
                }
            }
            // Strokes with an empty point list are still restored; both draw functions return
            // early for them.
            DrawStroke(pts, color, width, type)
        }
        History(strokes.take(doneCount), strokes.drop(doneCount))
    }
)

/**
 * The when is exhaustive over BrushType, so adding an entry forces a matching icon here; the same
 * mapping drives both the toolbar button and the type dialog rows.
 */
fun brushTypeIcon(type: BrushType): ImageVector = when (type) {
    BrushType.CURVE -> Icons.Filled.Brush
    BrushType.LINE -> Icons.Filled.Remove
    BrushType.RECT -> Icons.Filled.CropSquare
    BrushType.CIRCLE -> Icons.Filled.Circle
    BrushType.ELLIPSE -> Icons.Outlined.Circle
    BrushType.MOSAIC -> Icons.Filled.GridOn
    BrushType.ERASER -> Icons.Filled.DeleteSweep
}

/**
 * Builds a polyline: the first point starts the path and each later point adds a straight segment
 * to it.
 */
private fun androidx.compose.ui.graphics.Path.addPts(points: List<Pt>) {
    points.forEachIndexed { i, p ->
        if (i == 0) moveTo(p.x, p.y) else lineTo(p.x, p.y)
    }
}

/**
 * Renders one stroke on the on-screen Compose canvas. The eraser paints white over the white
 * canvas background rather than clearing pixels, whereas the saved image uses a CLEAR paint
 * instead.
 */
private fun DrawScope.drawStroke(stroke: DrawStroke, mosaicBrush: ShaderBrush) {
    // Returns early on an empty point list, so first() and last() below are never reached with no
    // points.
    if (stroke.points.isEmpty()) return
    val s = stroke.points.first()
    val e = stroke.points.last()
    val w = stroke.widthPx
    // Round caps and joins let freehand polylines and shape outlines meet smoothly; this style is
    // shared by the path, rect, circle and oval branches.
    val strokeStyle = Stroke(width = w, cap = StrokeCap.Round, join = StrokeJoin.Round)
    when (stroke.type) {
        BrushType.CURVE, BrushType.MOSAIC, BrushType.ERASER -> {
            // Only MOSAIC gets a shader brush; a null brush selects the solid-colour branches
            // below.
            val brush = when (stroke.type) {
                BrushType.MOSAIC -> mosaicBrush
                else -> null
            }
            // A one-point stroke cannot form a path, so it is drawn as a filled dot whose diameter
            // equals the stroke width.
            if (stroke.points.size == 1) {
                if (brush != null) drawCircle(brush, w / 2f, Offset(s.x, s.y))
                else drawCircle(
                    if (stroke.isEraser) Color.White else Color(stroke.colorArgb),
                    w / 2f,
                    Offset(s.x, s.y)
                )
            } else {
                val path = androidx.compose.ui.graphics.Path().apply {
                    addPts(stroke.points)
                }
                if (brush != null) drawPath(path, brush, style = strokeStyle)
                else drawPath(
                    path,
                    if (stroke.isEraser) Color.White else Color(stroke.colorArgb),
                    style = strokeStyle
                )
            }
        }
        // Shape strokes use only the first and last points; drag handling keeps exactly these two
        // for LINE, RECT, CIRCLE and ELLIPSE.
        BrushType.LINE -> drawLine(
            Color(stroke.colorArgb),
            Offset(s.x, s.y),
            Offset(e.x, e.y),
            strokeWidth = w,
            cap = StrokeCap.Round
        )
        BrushType.RECT -> {
            // The outline is drawn in the rect that DrawBoard.shapeRect derives from the start and
            // end points of the drag.
            val r = DrawBoard.shapeRect(s, e)
            drawRect(
                Color(stroke.colorArgb),
                topLeft = Offset(r.left, r.top),
                size = androidx.compose.ui.geometry.Size(r.width, r.height),
                style = strokeStyle
            )
        }
        // The circle is centred on the drag start, and DrawBoard.circleRadius derives its radius
        // from the start and end points.
        BrushType.CIRCLE -> drawCircle(
            Color(stroke.colorArgb),
            radius = DrawBoard.circleRadius(s, e),
            center = Offset(s.x, s.y),
            style = strokeStyle
        )
        BrushType.ELLIPSE -> {
            val r = DrawBoard.shapeRect(s, e)
            drawOval(
                Color(stroke.colorArgb),
                topLeft = Offset(r.left, r.top),
                size = androidx.compose.ui.geometry.Size(r.width, r.height),
                style = strokeStyle
            )
        }
    }
}

/**
 * Mirrors drawStroke on an android.graphics Canvas for export. Every coordinate and the width are
 * multiplied by scale. The paints passed in are shared across calls and mutated here, so each
 * branch must set colour and width before drawing.
 */
private fun drawStrokeOnBitmap(
    canvas: android.graphics.Canvas,
    stroke: DrawStroke,
    scale: Float,
    drawPaint: android.graphics.Paint,
    clearPaint: android.graphics.Paint,
    mosaicPaint: android.graphics.Paint
) {
    if (stroke.points.isEmpty()) return
    val s = stroke.points.first()
    val e = stroke.points.last()
    // The width scales with the coordinates; e.g. a 12 px stroke at scale 2 becomes 24 px wide.
    val w = stroke.widthPx * scale
    when (stroke.type) {
        BrushType.CURVE, BrushType.MOSAIC, BrushType.ERASER -> {
            val p = when (stroke.type) {
                // The mosaic paint is the one remembered by the screen, so its strokeWidth is left
                // at the last exported stroke's width.
                BrushType.MOSAIC -> mosaicPaint.also { it.strokeWidth = w }
                // The eraser uses the CLEAR paint, which punches transparent holes in the layer;
                // those holes turn white once the layer is composited over white.
                BrushType.ERASER -> clearPaint.also { it.strokeWidth = w }
                else -> drawPaint.apply {
                    color = stroke.colorArgb
                    strokeWidth = w
                }
            }
            if (stroke.points.size == 1) {
                // As on screen, a single point becomes a dot with diameter w at the scaled
                // position.
                canvas.drawCircle(s.x * scale, s.y * scale, w / 2f, p)
            } else {
                val androidPath = android.graphics.Path().apply {
                    stroke.points.forEachIndexed { i, pt ->
                        val px = pt.x * scale
                        val py = pt.y * scale
                        if (i == 0) moveTo(px, py) else lineTo(px, py)
                    }
                }
                canvas.drawPath(androidPath, p)
            }
        }
        // Shape branches always reuse drawPaint, so its colour and width are reset for every
        // stroke.
        BrushType.LINE -> {
            drawPaint.apply { color = stroke.colorArgb; strokeWidth = w }
            canvas.drawLine(s.x * scale, s.y * scale, e.x * scale, e.y * scale, drawPaint)
        }
        BrushType.RECT -> {
            drawPaint.apply { color = stroke.colorArgb; strokeWidth = w }
            val r = DrawBoard.shapeRect(s, e)
            // android.graphics.Canvas takes right and bottom edges, which are computed as
            // left+width and top+height before scaling.
            canvas.drawRect(r.left * scale, r.top * scale, (r.left + r.width) * scale,
                (r.top + r.height) * scale, drawPaint)
        }
        BrushType.CIRCLE -> {
            drawPaint.apply { color = stroke.colorArgb; strokeWidth = w }
            canvas.drawCircle(
                s.x * scale, s.y * scale,
                DrawBoard.circleRadius(s, e) * scale, drawPaint
            )
        }
        BrushType.ELLIPSE -> {
            drawPaint.apply { color = stroke.colorArgb; strokeWidth = w }
            val r = DrawBoard.shapeRect(s, e)
            // drawOval needs a RectF, built from the same scaled bounds used for RECT.
            canvas.drawOval(
                RectF(r.left * scale, r.top * scale, (r.left + r.width) * scale,
                    (r.top + r.height) * scale),
                drawPaint
            )
        }
    }
}

// ─────────────────────────────── 画板页 ─────────────────────────────────────

@Composable
fun DrawBoardScreen(ctx: ToolContext) {
    // The Android Context is passed into save for gallery writes.
    val context = LocalContext.current
    // This scope is tied to the composition; save launches the export work in it and toast shows
    // snackbars through it.
    val scope = rememberCoroutineScope()

    // Only history, colour, type and width survive recreation; the in-progress stroke, canvas size
    // and saving flag reset.
    var history by rememberSaveable(stateSaver = HistorySaver) { mutableStateOf(History()) }
    var colorArgb by rememberSaveable { mutableStateOf(0xFF000000.toInt()) }
    var brushType by rememberSaveable { mutableStateOf(BrushType.CURVE) }
    var widthPx by rememberSaveable { mutableFloatStateOf(DrawBoard.DEFAULT_WIDTH_PX) }
    // Holds the stroke being dragged; it is drawn on top of the done strokes and committed on drag
    // end.
    var current by remember { mutableStateOf<DrawStroke?>(null) }
    // Updated by onSizeChanged and used as the export bitmap size; it stays zero until the canvas
    // is laid out.
    var canvasSize by remember { mutableStateOf(IntSize.Zero) }
    // Disables the save button and blocks re-entry into save while an export runs.
    var saving by remember { mutableStateOf(false) }

    var showTypeDialog by remember { mutableStateOf(false) }
    var showPicker by remember { mutableStateOf(false) }
    var showSizeDialog by remember { mutableStateOf(false) }


    // 马赛克平铺图案（8×8），用 ShaderBrush(BitmapShader REPEAT) 做路径描边；
    // 画布绘制和保存共用同一张位图。
    val mosaicBitmap = remember {
        // The tile is filled from DrawBoard.mosaicTile with a row stride equal to the tile size,
        // so that array must hold one colour for each tile pixel.
        android.graphics.Bitmap.createBitmap(DrawBoard.MOSAIC_TILE_SIZE, DrawBoard.MOSAIC_TILE_SIZE,
            android.graphics.Bitmap.Config.ARGB_8888).apply {
            setPixels(DrawBoard.mosaicTile(), 0, DrawBoard.MOSAIC_TILE_SIZE, 0, 0, DrawBoard.MOSAIC_TILE_SIZE, DrawBoard.MOSAIC_TILE_SIZE)
        }
    }
    // The shader repeats the tile in both directions, so a mosaic stroke shows the pattern tiled
    // across its area.
    val mosaicBrush = remember(mosaicBitmap) {
        ShaderBrush(android.graphics.BitmapShader(mosaicBitmap,
            android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT))
    }
    // A separate stroke Paint with its own shader on the same bitmap, used only for export; its
    // round caps and joins match the on-screen stroke style.
    val mosaicPaint = remember(mosaicBitmap) {
        android.graphics.Paint().apply {
            style = android.graphics.Paint.Style.STROKE
            strokeJoin = android.graphics.Paint.Join.ROUND
            strokeCap = android.graphics.Paint.Cap.ROUND
            isAntiAlias = true
            shader = android.graphics.BitmapShader(mosaicBitmap,
                android.graphics.Shader.TileMode.REPEAT, android.graphics.Shader.TileMode.REPEAT)
        }
    }

    // The canvas takes all remaining height via weight, with the toolbar and save button stacked
    // below it.
    Column(Modifier.fillMaxSize()) {
        // 画布区
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(Color.White)
                .onSizeChanged { canvasSize = it }
                .pointerInput(colorArgb, widthPx, brushType) {
                    // pointerInput is keyed on colour, width and type, so the gesture detector
                    // restarts when any of them changes and new strokes capture the current
                    // settings.
                    detectDragGestures(
                        onDragStart = { off ->
                            current = DrawStroke(
                                listOf(Pt(off.x, off.y)), colorArgb, widthPx, brushType
                            )
                        },
                        onDragEnd = {
                            current?.let { history = DrawBoard.addStroke(history, it) }
                            current = null
                        },
                        onDragCancel = { current = null },
                        onDrag = { change, _ ->
                            val pt = Pt(change.position.x, change.position.y)
                            current = current?.let { cur ->
                                when (cur.type) {
                                    // Shape strokes keep only the start point and the latest
                                    // pointer position, so a LINE drag through 50 moves still has
                                    // two points, while freehand, mosaic and eraser strokes append
                                    // every position.
                                    BrushType.LINE, BrushType.RECT, BrushType.CIRCLE,
                                    BrushType.ELLIPSE ->
                                        cur.copy(points = listOf(cur.points.first(), pt))
                                    else -> cur.copy(points = cur.points + pt)
                                }
                            }
                        }
                    )
                },
            onDraw = {
                history.done.forEach { drawStroke(it, mosaicBrush) }
                current?.let { drawStroke(it, mosaicBrush) }
            }
        )

        // 操作区
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            // 胶囊：撤销 重做 笔型 颜色 粗细 清空
            Surface(
                shape = RoundedCornerShape(28.dp),
                color = MaterialTheme.colorScheme.surfaceContainer,
                tonalElevation = 3.dp
            ) {
                // The toolbar sits in a rounded pill holding undo, redo, brush type, colour, width
                // and clear.
                Row(
                    Modifier
                        .padding(horizontal = 4.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Undo is enabled only while there are done strokes to take back.
                    IconButton(
                        onClick = { history = DrawBoard.undo(history) },
                        enabled = history.done.isNotEmpty()
                    ) { Icon(Icons.AutoMirrored.Filled.Undo, null) }
                    // Redo is enabled only while the undone list is non-empty.
                    IconButton(
                        onClick = { history = DrawBoard.redo(history) },
                        enabled = history.undone.isNotEmpty()
                    ) { Icon(Icons.AutoMirrored.Filled.Redo, null) }
                    // The button shows the current brush type's icon and opens the type dialog.
                    IconButton(onClick = { showTypeDialog = true }) {
                        Icon(brushTypeIcon(brushType), null)
                    }
                    IconButton(onClick = { showPicker = true }) {
                        Icon(Icons.Filled.Brush, null)
                    }
                    // Opens the width dialog; the current width is applied only when a stroke
                    // begins.
                    IconButton(onClick = { showSizeDialog = true }) { Icon(Icons.Filled.Circle, null) }
                    // Clear is enabled while either list holds strokes.
                    IconButton(
                        onClick = { history = DrawBoard.clear(history) },
                        enabled = history.done.isNotEmpty() || history.undone.isNotEmpty()
                    ) { Icon(Icons.Filled.DeleteSweep, null) }
                }
            }
        }

        // 保存
        Button(
            onClick = {
                save(scope, history, ctx, canvasSize, saving, { saving = it },
                    mosaicPaint, context)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(horizontal = 16.dp),
            enabled = !saving
        ) { Text(if (saving) "" else "") }

        // Spacer adds bottom margin below the save button.
        Spacer(Modifier.height(16.dp))
    }

    // ── 笔型对话框 ──
    if (showTypeDialog) {
        // Keyed on the dialog flag, so each opening starts from the current brush type, and
        // cancelling throws away the choice.
        var tmpType by remember(showTypeDialog) { mutableStateOf(brushType) }
        AlertDialog(
            onDismissRequest = { showTypeDialog = false },
            confirmButton = {
                TextButton(onClick = { brushType = tmpType; showTypeDialog = false }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showTypeDialog = false }) { Text("取消") }
            },
            title = { Text("笔型") },
            text = {
                Column {
                    // Lists every BrushType entry, so a new entry appears here without further
                    // changes.
                    BrushType.entries.forEach { type ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { tmpType = type }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Both the row and the radio button only change the temporary choice;
                            // brushType is set on confirm.
                            RadioButton(selected = (tmpType == type), onClick = { tmpType = type })
                            Spacer(Modifier.width(8.dp))
                            Icon(brushTypeIcon(type), null)
                            Spacer(Modifier.width(8.dp))
                            Text(type.label)
                        }
                    }
                }
            }
        )
    }

    // ── 笔粗对话框 ──
    if (showSizeDialog) {
        // Same pattern as the type dialog: the slider edits a copy that is written to widthPx only
        // on confirm.
        var tmpSize by remember(showSizeDialog) { mutableFloatStateOf(widthPx) }
        AlertDialog(
            onDismissRequest = { showSizeDialog = false },
            confirmButton = {
                TextButton(onClick = { widthPx = tmpSize; showSizeDialog = false }) { Text("确定") }
            },
            dismissButton = {
                TextButton(onClick = { showSizeDialog = false }) { Text("取消") }
            },
            title = { Text("笔粗") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Shows the width truncated to a whole number of pixels.
                    Text("${tmpSize.toInt()}")
                    // The slider's range comes from DrawBoard's bounds, and each new value also
                    // passes through clampWidth.
                    Slider(value = tmpSize, onValueChange = {
                        tmpSize = DrawBoard.clampWidth(it)
                    }, valueRange = DrawBoard.MIN_WIDTH_PX..DrawBoard.MAX_WIDTH_PX)
                }
            }
        )
    }

    // ── 取色器 ──
    if (showPicker) {
        // Reuses the QR tool's colour picker; confirming changes colorArgb, which restarts the
        // pointer handler keyed on it.
        QrColorPickerDialog(
            initialColor = colorArgb,
            onDismiss = { showPicker = false },
            onConfirm = { picked ->
                showPicker = false
                colorArgb = picked
            },
            title = ""
        )
    }
}

// ───────────────────────── 保存：离屏按原图分辨率重绘 ────────────────────────

private fun save(
    scope: CoroutineScope,
    history: History,
    toolContext: ToolContext,
    size: IntSize,
    saving: Boolean,
    setSaving: (Boolean) -> Unit,
    mosaicPaint: android.graphics.Paint,
    context: Context
) {
    // An empty drawing shows a snackbar hint and exports nothing.
    if (DrawBoard.isEmpty(history.done)) {
        toast(scope, toolContext, "先在画板上画点什么"); return
    }
    // A canvas that has not been laid out, or a save already in progress, returns silently.
    if (size.width <= 0 || size.height <= 0 || saving) return
    setSaving(true)
    // Copies the done list so strokes added or undone during the export do not change the image
    // being saved.
    val snapshot = history.done.toList()
    // Bitmap work and the gallery write run off the main thread.
    scope.launch(Dispatchers.IO) {
        try {
            // The export uses the canvas's pixel size and scale 1f, so strokes land at the same
            // pixels as on screen.
            val w = size.width; val h = size.height
            // 先画到透明图层上，橡皮用 CLEAR 擦成透明
            val layer = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888)
            val layerCanvas = android.graphics.Canvas(layer)
            val clearPaint = android.graphics.Paint().apply {
                xfermode = android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.CLEAR)
                style = android.graphics.Paint.Style.STROKE
                strokeJoin = android.graphics.Paint.Join.ROUND
                strokeCap = android.graphics.Paint.Cap.ROUND
                isAntiAlias = true
            }
            val drawPaint = android.graphics.Paint().apply {
                style = android.graphics.Paint.Style.STROKE
                strokeJoin = android.graphics.Paint.Join.ROUND
                strokeCap = android.graphics.Paint.Cap.ROUND
                isAntiAlias = true
            }
            // Strokes are drawn in their done order, so later strokes, including erasers, cover
            // earlier ones.
            snapshot.forEach { drawStrokeOnBitmap(layerCanvas, it, 1f, drawPaint, clearPaint, mosaicPaint) }

            // 再把图层叠到白底上得到最终图片
            val bmp = android.graphics.Bitmap.createBitmap(w, h,
                android.graphics.Bitmap.Config.ARGB_8888)
            val outCanvas = android.graphics.Canvas(bmp)
            // The white fill shows through the transparent pixels of the layer, including the
            // holes the eraser cleared.
            outCanvas.drawColor(android.graphics.Color.WHITE)
            outCanvas.drawBitmap(layer, 0f, 0f, null)

            // The millisecond timestamp gives each export a distinct name.
            ImageSaver.saveToGallery(
                context, bmp, "drawboard_${System.currentTimeMillis()}"
            )
            toast(scope, toolContext, "已保存到相册 Pictures/瞬流")
        } catch (e: OutOfMemoryError) {
            toast(scope, toolContext, "图片太大，内存不足")
        } catch (e: Exception) {
            // Any other failure shows its message, or an empty snackbar when it has none.
            toast(scope, toolContext, "${e.message ?: ""}")
        } finally {
            // The flag is reset whether saving succeeded or failed, so the button is enabled
            // again.
            setSaving(false)
        }
    }
}

/**
 * Launched into the given scope without a dispatcher, so it uses the scope's own context rather
 * than IO, even when called from the IO export job.
 */
private fun toast(scope: CoroutineScope, toolContext: ToolContext, message: String) {
    scope.launch { toolContext.snackbar.showSnackbar(message) }
}
