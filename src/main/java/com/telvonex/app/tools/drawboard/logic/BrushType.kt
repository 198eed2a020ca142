/*
 * Lists the brush kinds, each with a display label for the UI.
 */
package com.telvonex.app.tools.drawboard.logic

/** 画笔类型，CURVE 为默认自由手绘。 */
enum class BrushType(val label: String) {
    CURVE("曲线"),
    LINE("直线"),
    RECT("矩形"),
    CIRCLE("圆形"),
    ELLIPSE("椭圆形"),
    MOSAIC("马赛克"),
    ERASER("橡皮擦")
}
