package com.telvonex.app.tools.drawboard.logic

/** 矩形规范化结果，即使从右下到左上拖动，也始终是绘制用的 (left, top, width, height)。 */
data class ShapeRect(val left: Float, val top: Float, val width: Float, val height: Float)
