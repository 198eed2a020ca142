/*
 * Supplies a view outline shaped as a rounded rectangle covering the view's whole current area.
 */
package com.zalvoza.app

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** 圆角裁剪。 */
class MediaCardOutline(private val radius: Float) : ViewOutlineProvider() {
  override fun getOutline(v: View, o: Outline) {
    // Width and height are read from the view on each call, and the radius is in pixels.
    o.setRoundRect(0, 0, v.width, v.getHeight(), radius)
  }
}
