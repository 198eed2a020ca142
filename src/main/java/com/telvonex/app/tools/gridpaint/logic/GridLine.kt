package com.telvonex.app.tools.gridpaint.logic

/** A grid template line in the unit square, in normalized coordinates [0,1]². */
data class GridLine(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val kind: GridLineKind,
)
