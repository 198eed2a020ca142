/*
 * Turns a finger stroke into elliptical ink dabs. velocityWidth picks a narrower brush as points
 * spread further apart. strokeDabs walks consecutive point pairs, and dabs fills each pair with
 * evenly spaced ellipses whose width blends from one end to the other.
 */
package com.telvonex.app.tools.gridpaint.logic

import kotlin.collections.emptyList
import kotlin.collections.listOf
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln

object Brush {
    /** Default brush width in dp. */
    const val BASE_WIDTH_DP = 15f

    /** Brush-width factor for the first point of a stroke. */
    const val FIRST_WIDTH_FACTOR = 0.7f

    /**
     * Brush width from finger speed. [baseWidth] is the plain brush width,
     * [dist] the distance to the previous point and [prevD] the previous
     * distance factor; the width shrinks exponentially as both grow.
     */
    fun velocityWidth(baseWidth: Float, dist: Float, prevD: Float): Float {
        // exp(-k·ln 3.4) equals 3.4^-k. For example, dist 100 gives f 0.8, and with prevD 0 the
        // result is 15 × 3.4^-0.48 ≈ 8.3.
        val f = distFactor(dist)
        return (baseWidth * exp(-(f * 0.6 + prevD * 0.4) * ln(3.4))).toFloat()
    }

    /**
     * Interpolated ink dabs from [from] to [to], both ends included. The spacing
     * between dabs grows with brush width (`<6 → 2`, `>60 → 4`, else `3`).
     */
    fun dabs(from: BrushPt, to: BrushPt, baseWidth: Float): List<Dab> {
        val seg = hypot(to.x - from.x, to.y - from.y)
        val step = if (baseWidth < 6f) 2f else if (baseWidth > 60f) 4f else 3f
        // For example, seg 10 with step 3 gives n 3, so the loop makes 5 dabs at t 0, 0.25, 0.5,
        // 0.75 and 1. A zero-length segment still gives 2 dabs.
        val n = (seg / step).toInt()
        val out = ArrayList<Dab>(n + 2)
        for (i in 0..n + 1) {
            val t = i.toFloat() / (n + 1).toFloat()
            val w = from.width + (to.width - from.width) * t
            out += Dab(
                x = from.x + (to.x - from.x) * t,
                y = from.y + (to.y - from.y) * t,
                rx = w / 4f, // ellipse semi-axes
                ry = w / 2f,
            )
        }
        return out
    }

    /**
     * Expand a stroke (its sampled points) into the full dab list to rasterize,
     * segment by segment.
     */
    fun strokeDabs(points: List<BrushPt>, baseWidth: Float): List<Dab> {
        if (points.isEmpty()) return emptyList()
        if (points.size == 1) {
            // A single tap: one dab at the start point.
            val p = points[0]
            return listOf(Dab(p.x, p.y, p.width / 4f, p.width / 2f))
        }
        val out = ArrayList<Dab>()
        // Each interior point ends one segment and starts the next, so it is dabbed twice.
        for (i in 1 until points.size) {
            out += dabs(points[i - 1], points[i], baseWidth)
        }
        return out
    }

    /** Distance scaled into the exponent used by [velocityWidth]. */
    fun distFactor(dist: Float): Float = dist * 0.008f
}
