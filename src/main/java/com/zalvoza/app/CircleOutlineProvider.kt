/*
 * Clips a view to the oval filling its bounds, which is a circle only for square views.
 */
package com.zalvoza.app

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

/** 正圆轮廓。 */
class CircleOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(v: View, o: Outline) = o.setOval(0, 0, v.width, v.height)
}
