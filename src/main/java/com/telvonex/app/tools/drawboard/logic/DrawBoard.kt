/*
 * Pure helpers for the drawing board: clamping line width, counting strokes, immutable undo/redo
 * on History, shape geometry from two drag points, and a checkerboard mosaic texture. Every
 * history operation returns a new History and never alters the one passed in.
 */
package com.telvonex.app.tools.drawboard.logic

/** 画板纯函数逻辑。 */
object DrawBoard {
    const val MOSAIC_GRAY = 0xE6EEEEEE.toInt()
    const val MOSAIC_WHITE = 0xE6FFFFFF.toInt()

    const val MIN_WIDTH_PX = 1f
    const val MAX_WIDTH_PX = 80f
    const val DEFAULT_WIDTH_PX = 6f

    const val MOSAIC_TILE_SIZE = 8

    fun clampWidth(widthPx: Float): Float = widthPx.coerceIn(MIN_WIDTH_PX, MAX_WIDTH_PX)

    fun pointCount(stroke: DrawStroke): Int = stroke.points.size
    fun totalPoints(strokes: List<DrawStroke>): Int = strokes.sumOf { it.points.size }
    fun eraserCount(strokes: List<DrawStroke>): Int = strokes.count { it.isEraser }
    fun isEmpty(strokes: List<DrawStroke>): Boolean = strokes.all { it.points.isEmpty() }

    /**
     * Adding a stroke discards the redo list, so redo does nothing after new drawing.
     */
    fun addStroke(history: History, stroke: DrawStroke): History {
        return History(done = history.done + stroke)
    }

    fun undo(history: History): History {
        // Undo prepends the last stroke to undone, and redo takes the front. With done [A, B]:
        // undo twice gives [] and [A, B], then redo gives [A] and [B].
        if (history.done.isEmpty()) return history
        return History(
            done = history.done.dropLast(1),
            undone = listOf(history.done.last()) + history.undone
        )
    }

    fun redo(history: History): History {
        if (history.undone.isEmpty()) return history
        return History(done = history.done + history.undone.first(), undone = history.undone.drop(1))
    }

    fun clear(history: History): History = History()

    /**
     * 矩形：两个对角顶点 → 规范化的 (left, top, width, height)。
     * 无论用户拖动方向如何，输出都是绘制所用的矩形。
     */
    fun shapeRect(start: Pt, end: Pt): ShapeRect {
        // For start (10, 20) and end (4, 5) this gives left 4, top 5, width 6, height 15.
        val l = minOf(start.x, end.x)
        val t = minOf(start.y, end.y)
        val w = Math.abs(end.x - start.x)
        val h = Math.abs(end.y - start.y)
        return ShapeRect(l, t, w, h)
    }

    /**
     * 圆形：中心 + 圆上一点 `onCircle` → radius。
     */
    fun circleRadius(center: Pt, onCircle: Pt): Float {
        val dx = onCircle.x - center.x
        val dy = onCircle.y - center.y
        return Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
    }

    /**
     * 马赛克像素：4×4 像素一格的白/灰棋盘格。
     */
    fun mosaicPixel(x: Int, y: Int): Int {
        // Integer division makes 4-pixel cells. For (5, 2) the cells are 1 and 0, so the pixel is
        // gray, and an 8-pixel tile holds 2×2 cells.
        return if ((x / 4) % 2 == (y / 4) % 2) MOSAIC_WHITE else MOSAIC_GRAY
    }

    /** 构造一块 `MOSAIC_TILE_SIZE × MOSAIC_TILE_SIZE` 的马赛克纹理，供图形层使用。 */
    fun mosaicTile(): IntArray {
        val pixels = IntArray(MOSAIC_TILE_SIZE * MOSAIC_TILE_SIZE)
        for (y in 0 until MOSAIC_TILE_SIZE) {
            for (x in 0 until MOSAIC_TILE_SIZE) {
                pixels[y * MOSAIC_TILE_SIZE + x] = mosaicPixel(x, y)
            }
        }
        return pixels
    }
}
