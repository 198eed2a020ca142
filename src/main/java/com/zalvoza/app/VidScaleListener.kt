/*
 * Turns pinch gestures into a manual zoom (mode 3) on ChatPage. When the pinch ends near one of
 * the preset scales, it snaps back to mode 1 or mode 2.
 */
package com.zalvoza.app

import android.view.ScaleGestureDetector

class VidScaleListener(private val page: ChatPage) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
  override fun onScale(d: ScaleGestureDetector): Boolean {
    val fs = page.vidGeom() ?: return false
    // Example: current scale 2, scale factor 1.5, fs[1] 0.5. The limit is max(1, 2) = 2, so the
    // result 3 is clamped to 2. The scale never goes below 1.
    page.vidManual = (fs[2] * d.scaleFactor).coerceIn(1f, maxOf(1f, fs[1] * 4f))
    page.vidMode = 3
    page.applyVidScale(); return true
  }
  override fun onScaleEnd(d: ScaleGestureDetector) {
    val fs = page.vidGeom() ?: return
    // Below 1.05 counts as unzoomed, giving mode 1 with the pan cleared. A scale within 5% of
    // fs[1] snaps to mode 2. Otherwise mode 3 is kept.
    if (page.vidManual < 1.05f) { page.vidMode = 1; page.vidPanX = 0f; page.vidPanY = 0f }
    else if (Math.abs(page.vidManual - fs[1]) / fs[1] < 0.05f) page.vidMode = 2
    page.applyVidScale()
  }
}
