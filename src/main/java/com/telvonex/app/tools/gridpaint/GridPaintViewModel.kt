/*
 * Records handwritten strokes in a square grid, bakes each finished character into a fixed-size
 * bitmap appended to a strip, and renders the strip to one white image saved to the gallery. Each
 * stroke is a list of points carrying a brush width. Touch input must call startStroke before
 * addPoint, and no stroke can start until the UI sets canvasSizePx. Character bitmaps belong to
 * the strip state and are recycled when deleted, cleared or when the ViewModel is destroyed. The
 * saving flag keeps a second save from starting while one is running.
 */
package com.telvonex.app.tools.gridpaint

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.telvonex.app.tools.gridpaint.logic.Brush
import com.telvonex.app.tools.gridpaint.logic.BrushPt
import com.telvonex.app.tools.gridpaint.logic.GridPaint
import com.telvonex.app.tools.gridpaint.logic.StripKind
import com.telvonex.app.tools.gridpaint.logic.layoutStrip
import com.telvonex.app.tools.gridpaint.logic.trimBounds
import com.telvonex.app.tools.qrcode.data.ImageSaver

import kotlin.math.hypot

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 写字板状态.
 *
 * 流程:在田字格里手写一个字 → [commitChar] 把笔迹 dab 烘成一张方正字图
 * 排进字条末尾;可加空格/换行;整条字条 [saveStrip] 渲染成一张横长图入相册.
 *
 * 字图尺寸固定 [charBitmapSize]:田字格是正方形,笔迹坐标等比缩放即可正确复现.
 */
class GridPaintViewModel(application: Application) : AndroidViewModel(application) {

    // —— 田字格当前笔画 ——
    private val _strokes = MutableStateFlow<List<List<BrushPt>>>(emptyList())
    val strokes: StateFlow<List<List<BrushPt>>> = _strokes.asStateFlow()

    // —— 字条 ——
    private val _strip = MutableStateFlow<List<StripItem>>(emptyList())
    val strip: StateFlow<List<StripItem>> = _strip.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /**
     * Side of every character bitmap; grid coordinates are scaled by charBitmapSize /
     * canvasSizePx, so a 1024 px grid gives a scale of 0.5.
     */
    private val charBitmapSize = 512
    private val density = application.resources.displayMetrics.density
    private val spacePx = 50f
    private val trimPadding = 20
    /**
     * Distance factor of the previous segment, fed back into Brush.velocityWidth so each width
     * depends on two successive segments; reset at every stroke start.
     */
    private var prevD = 0f
    /**
     * Pixel side of the on-screen grid, set by the UI; while it is zero or less, startStroke and
     * commitChar do nothing.
     */
    var canvasSizePx = 0f
    /**
     * Base brush width of 15 dp, converted to pixels.
     */
    var baseWidthPx = Brush.BASE_WIDTH_DP * density

    fun startStroke(x: Float, y: Float) {
        if (canvasSizePx <= 0f) return
        prevD = 0f
        // The first point of a stroke starts at 70% of the base width.
        val p = BrushPt(x, y, baseWidthPx * Brush.FIRST_WIDTH_FACTOR)
        _strokes.update { it + listOf(listOf(p)) }
    }

    /**
     * Does nothing when there is no stroke or the stroke has no point, so it only takes effect
     * after startStroke.
     */
    fun addPoint(x: Float, y: Float) {
        val cur = _strokes.value.lastOrNull() ?: return
        val last = cur.lastOrNull() ?: return
        // Segment length from the previous point; a move from (0,0) to (3,4) gives 5.
        val d = hypot((x - last.x).toDouble(), (y - last.y).toDouble()).toFloat()
        val w = Brush.velocityWidth(baseWidthPx, d, prevD)
        prevD = Brush.distFactor(d)
        val np = BrushPt(x, y, w)
        // Rebuilds the list with a new last stroke instead of mutating it, so collectors receive a
        // new value.
        _strokes.update { old -> old.dropLast(1) + listOf(cur + np) }
    }

    val isGridEmpty get() = GridPaint.isEmpty(_strokes.value)

    /** 当前字写好了:烘成字图排进字条,田字格清空. */
    fun commitChar(onMessage: (String) -> Unit) {
        if (isGridEmpty) { onMessage("先在格子里写一个字"); return }
        if (canvasSizePx <= 0f) return
        // Strokes and sizes are captured on the calling thread, so the background render works on
        // a fixed snapshot.
        val strokes = _strokes.value.toList()
        _strokes.value = emptyList()
        val cell = canvasSizePx
        val base = baseWidthPx
        viewModelScope.launch(Dispatchers.Default) {
            val bmp = Bitmap.createBitmap(charBitmapSize, charBitmapSize, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bmp)
            val ink = Paint().apply {
                color = Color.BLACK; style = Paint.Style.FILL; isAntiAlias = true
            }
            val scale = charBitmapSize / cell
            val rect = RectF()
            for (stroke in strokes) {
                val dabs = Brush.strokeDabs(stroke, base)
                for (d in dabs) {
                    rect.set(
                        (d.x - d.rx) * scale, (d.y - d.ry) * scale,
                        (d.x + d.rx) * scale, (d.y + d.ry) * scale,
                    )
                    canvas.drawOval(rect, ink)
                }
            }
            // The grid was cleared when its strokes were captured; the bitmap is appended here.
            _strip.update { it + StripItem.Char(bmp) }
        }
    }

    private val pendingRecycle = mutableListOf<Bitmap>()

    private fun recycleOrDefer(bmps: List<Bitmap>) {
        synchronized(pendingRecycle) {
            if (_saving.value) pendingRecycle += bmps else bmps.forEach { it.recycle() }
        }
    }

    fun addSpace() { _strip.update { it + StripItem.Space } }
    fun addNewline() { _strip.update { it + StripItem.Newline } }

    fun deleteLast(onMessage: (String) -> Unit) {
        if (_strip.value.isEmpty()) { onMessage("字条里还没有字"); return }
        val rm = _strip.value.last()
        _strip.update { it.dropLast(1) }
        // The bitmap is recycled only after it has left the strip state.
        if (rm is StripItem.Char) recycleOrDefer(listOf(rm.bitmap))
    }

    fun clearAll() {
        val old = _strip.value
        _strip.value = emptyList()
        // The strip is emptied first, then the removed bitmaps are recycled once no save is running.
        recycleOrDefer(old.filterIsInstance<StripItem.Char>().map { it.bitmap })
    }

    /** 整条字条渲染成一张白底横长图. */
    fun saveStrip(stripWidthPx: Float, onMessage: (String) -> Unit) {
        val items = _strip.value
        if (items.isEmpty()) { onMessage("先写几个字再保存"); return }
        // Repeat calls are ignored while a save is running; the finally block resets the flag.
        if (_saving.value) return
        _saving.value = true
        // At least 1 px wide, so createBitmap gets a valid size.
        val width = stripWidthPx.toInt().coerceAtLeast(1)
        // Each character is laid out as a 50 dp square.
        val charPx = density * 50f
        val snapshot = items.toList()
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val kinds = snapshot.map {
                    when (it) {
                        is StripItem.Char -> StripKind.CHAR
                        StripItem.Space -> StripKind.SPACE
                        StripItem.Newline -> StripKind.NEWLINE
                    }
                }
                // layoutStrip turns the item kinds into placements and a total height.
                val layout = layoutStrip(kinds, charPx, spacePx, width.toFloat())
                val layoutH = layout.height.toInt().coerceAtLeast(1)

                // 1. 画整张字条 bitmap
                var bmp = Bitmap.createBitmap(width, layoutH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bmp)
                canvas.drawColor(Color.WHITE)
                val paint = Paint().apply { isAntiAlias = true }

                for (placed in layout.placements) {
                    // Only characters are drawn; spaces and newlines affect only their positions.
                    val item = snapshot[placed.index] as? StripItem.Char ?: continue
                    val src = item.bitmap ?: continue
                    val dst = RectF(
                        placed.x,
                        placed.y,
                        placed.x + placed.size,
                        placed.y + placed.size,
                    )
                    canvas.drawBitmap(src, null, dst, paint)
                }

                // 2. 统一裁掉四周白边(字图本身无白边,裁的即字条上下多余留白)
                val pixels = IntArray(width * layoutH)
                bmp.getPixels(pixels, 0, width, 0, 0, width, layoutH)
                // When trimBounds returns null, the untrimmed image is saved.
                val rect = trimBounds(pixels, width, layoutH, bg = Color.WHITE, padding = trimPadding)
                if (rect != null) {
                    bmp = Bitmap.createBitmap(bmp, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)
                }

                // The current time in milliseconds gives each file a distinct name.
                ImageSaver.saveToGallery(getApplication(), bmp, "gridpaint_${System.currentTimeMillis()}")
                onMessage("已保存到相册 Pictures/瞬流")
            } catch (e: Exception) {
                // Any exception is reported through onMessage, falling back to a generic text when
                // it has no message.
                onMessage("保存失败：${e.message ?: "未知错误"}")
            } finally {
                synchronized(pendingRecycle) {
                    _saving.value = false
                    pendingRecycle.forEach { it.recycle() }
                    pendingRecycle.clear()
                }
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Recycles the remaining character bitmaps when the ViewModel is destroyed.
        _strip.value.forEach { if (it is StripItem.Char) it.bitmap.recycle() }
    }
}
