package com.telvonex.app.tools.gridpaint.logic

/** A sampled brush point: canvas x/y plus the brush width. */
data class BrushPt(val x: Float, val y: Float, val width: Float)
