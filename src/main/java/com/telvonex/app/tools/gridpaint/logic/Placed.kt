package com.telvonex.app.tools.gridpaint.logic

/** A char placed on the strip: its item index, position and side length. */
data class Placed(val index: Int, val x: Float, val y: Float, val size: Float)
