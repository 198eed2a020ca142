package com.telvonex.app.tools.drawboard.logic

/** 画布上的一个采样点（像素坐标）。 */
data class Pt(val x: Float, val y: Float)
