/*
 * Handles video taps and drags for a ChatPage. A double tap switches between mode 1 and mode 2,
 * and a one-finger drag pans the video. Each handler writes the page's vid fields and then calls
 * applyVidScale to show the result.
 */
package com.zalvoza.app

import android.view.GestureDetector
import android.view.MotionEvent
import android.widget.Toast

class VidGestureListener(private val page: ChatPage) : GestureDetector.SimpleOnGestureListener() {
  override fun onDown(e: MotionEvent): Boolean = true
  override fun onDoubleTap(e: MotionEvent): Boolean {
    val fs = page.vidGeom() ?: return false
    // Example: if the third vidGeom value is 1.5 (above 1.01), the mode becomes 1 and the toast
    // reads 完整显示; at 1.0 the mode becomes 2 and it reads 铺满.
    page.vidMode = if (fs[2] > 1.01f) { 1 } else { 2 }
    // The pan is cleared so the new mode starts with no offset.
    page.vidPanX = 0f; page.vidPanY = 0f
    page.applyVidScale()
    Toast.makeText(page.ctx, if (page.vidMode == 2) "铺满" else "完整显示", Toast.LENGTH_SHORT).show()
    return true
  }
  override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
    // Drags are ignored while a pinch is running, so the two gestures never both move the video.
    if (page.vidScaleDet.isInProgress) return false
    // Scroll distances are the old position minus the new one, so subtracting them moves the video
    // with the finger.
    page.vidPanX -= distanceX; page.vidPanY -= distanceY
    page.applyVidScale(); return true
  }
}
