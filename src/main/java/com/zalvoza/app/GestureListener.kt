/*
 * Turns one-finger gestures into view-state changes on MainActivity. Each handler writes the mode
 * or pan fields and then calls applyTransform.
 */
package com.zalvoza.app

import android.view.GestureDetector
import android.view.MotionEvent

/** 双击：在 fit 与 fill 之间切换；拖动：平移。 */
class GestureListener(private val main: MainActivity) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        val g = main.geom() ?: return false
        // A third geom value above 1.01 selects mode 1, otherwise mode 2, so values only
        // marginally above 1 still count as unzoomed.
        val fill = g[2] > 1.01f
        main.mode = if (fill) 1 else 2
        main.panX = 0f; main.panY = 0f   // 切档归中
        main.applyTransform()
        return true
    }
    override fun onScroll(e1: MotionEvent?, e2: MotionEvent, dx: Float, dy: Float): Boolean {
        if (main.scaleDet.isInProgress) return false   // 缩放中不当作平移
        // Scroll distances are the previous position minus the current one, so subtracting them
        // moves the content with the finger.
        main.panX -= dx; main.panY -= dy
        main.applyTransform()
        return true
    }
}
