package com.telvonex.app.tools.gridpaint.logic

/** Pixel bounds (left/top inclusive, right/bottom exclusive). */
data class TrimRect(val left: Int, val top: Int, val right: Int, val bottom: Int)
