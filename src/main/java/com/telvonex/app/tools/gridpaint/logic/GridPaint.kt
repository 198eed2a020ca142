package com.telvonex.app.tools.gridpaint.logic

import kotlin.collections.listOf

/**
 * The grid template and its emptiness check. Pure math, no Android imports.
 */
object GridPaint {

    /**
     * The eight lines of the grid template. Coordinates are in the unit square;
     * the renderer scales them to the cell.
     */
    fun gridLines(): List<GridLine> = listOf(
        // Edges of the unit square.
        GridLine(0f, 0f, 1f, 0f, GridLineKind.BORDER),
        GridLine(1f, 0f, 1f, 1f, GridLineKind.BORDER),
        GridLine(1f, 1f, 0f, 1f, GridLineKind.BORDER),
        GridLine(0f, 1f, 0f, 0f, GridLineKind.BORDER),
        // Diagonals: corner to corner.
        GridLine(0f, 0f, 1f, 1f, GridLineKind.DIAGONAL),
        GridLine(1f, 0f, 0f, 1f, GridLineKind.DIAGONAL),
        // Cross axes.
        GridLine(0.5f, 0f, 0.5f, 1f, GridLineKind.CROSS),
        GridLine(0f, 0.5f, 1f, 0.5f, GridLineKind.CROSS),
    )

    /** True when nothing has been drawn onto the grid. */
    fun isEmpty(strokes: List<List<BrushPt>>): Boolean = strokes.all { it.isEmpty() }

    /** Grid line color (#C4C4C4, opaque) as ARGB. */
    const val GRID_COLOR_ARGB: Int = 0xFFC4C4C4.toInt()
}
