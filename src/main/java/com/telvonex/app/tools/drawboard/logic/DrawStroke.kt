package com.telvonex.app.tools.drawboard.logic

/** 笔画：一组采样点 + 颜色、线宽与画笔类型。 */
data class DrawStroke(
    val points: List<Pt>,
    val colorArgb: Int,
    val widthPx: Float,
    val type: BrushType = BrushType.CURVE
) {
    /** 是否为橡皮笔画（由 `type == ERASER` 派生）。 */
    val isEraser: Boolean get() = type == BrushType.ERASER
}
