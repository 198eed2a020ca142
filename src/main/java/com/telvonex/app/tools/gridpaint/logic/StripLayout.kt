package com.telvonex.app.tools.gridpaint.logic

/** Result of laying out a strip: where each item lands, and the canvas extents. */
data class StripLayout(val placements: List<Placed>, val width: Float, val height: Float)
