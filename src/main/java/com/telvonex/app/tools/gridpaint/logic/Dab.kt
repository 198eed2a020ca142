package com.telvonex.app.tools.gridpaint.logic

/** A single ink blob: an ellipse centred at (x, y) with radii rx/ry. */
data class Dab(val x: Float, val y: Float, val rx: Float, val ry: Float)
