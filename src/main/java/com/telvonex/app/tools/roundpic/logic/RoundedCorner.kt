/*
 * Makes the corners of a packed ARGB pixel array transparent: apply copies the array and clears
 * alpha on every pixel that isInside puts outside the rounded rectangle.
 */
package com.telvonex.app.tools.roundpic.logic

import kotlin.math.min
import kotlin.math.sqrt

object RoundedCorner {
    fun isInside(x: Int, y: Int, width: Int, height: Int, radius: Int): Boolean {
        val r = radius.coerceIn(0, min(width, height) / 2)
        if (r == 0) return true
        val px = x + 0.5
        val py = y + 0.5
        val left = r.toDouble()
        val right = (width - r).toDouble()
        val top = r.toDouble()
        val bottom = (height - r).toDouble()
        if (px >= left && px <= right) return true
        if (py >= top && py <= bottom) return true
        // Only corner pixels reach here; e.g. 10x10, radius 3, pixel (0,0) has center (0.5,0.5),
        // about 3.54 from arc center (3,3), so it is cut.
        val cx = if (px < left) left else right
        val cy = if (py < top) top else bottom
        val dx = px - cx
        val dy = py - cy
        return sqrt(dx * dx + dy * dy) <= r
    }

    fun apply(pixels: IntArray, width: Int, height: Int, radius: Int): IntArray {
        require(pixels.size == width * height) { "像素数组大小与宽高不符" }
        val out = pixels.copyOf()
        for (y in 0 until height) {
            for (x in 0 until width) {
                if (!isInside(x, y, width, height, radius)) {
                    val idx = y * width + x
                    val c = out[idx]
                    // Masking keeps RGB but zeroes alpha.
                    out[idx] = c and 0x00FFFFFF
                }
            }
        }
        return out
    }
}
