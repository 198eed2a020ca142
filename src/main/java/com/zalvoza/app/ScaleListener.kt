/*
 * Handles pinch zoom: each step writes a clamped manualRel in mode 3, and releasing may snap the
 * view to mode 1 or 2.
 */
package com.zalvoza.app

import android.view.ScaleGestureDetector

import kotlin.math.abs

/**
 * 双指缩放：manualRel 在 1 到自适应倍率 4 倍之间连续变化，
 * 收手时贴近 fit/fill 就吸附过去。
 */
class ScaleListener(private val main: MainActivity) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(d: ScaleGestureDetector): Boolean {
        val g = main.geom() ?: return false
        val af = g[1]
        // maxOf keeps the upper bound at or above 1, so coerceIn cannot throw. For example, 1.5 ×
        // 1.2 with af 2 gives 1.8 inside [1, 8].
        main.manualRel = (g[2] * d.scaleFactor).coerceIn(1f, maxOf(1f, af * 4f))
        main.mode = 3
        main.applyTransform()
        return true
    }
    override fun onScaleEnd(d: ScaleGestureDetector) {
        // 收手吸附：贴近 fit(1) 或 fill(af) 就吸过去
        val g = main.geom() ?: return
        when {
            main.manualRel < 1.05f -> { main.mode = 1; main.panX = 0f; main.panY = 0f }
            // For example, af 2 and manualRel 1.92 differ by 4%, which selects mode 2; unlike mode
            // 1, this keeps the pan.
            abs(main.manualRel - g[1]) / g[1] < 0.05f -> main.mode = 2
            else -> Unit   // 停在它原本的位置
        }
        main.applyTransform()
    }
}
