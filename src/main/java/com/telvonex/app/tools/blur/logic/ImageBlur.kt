/*
 * Blurs a packed ARGB pixel array by running a horizontal box blur and then a vertical box blur
 * three times over, which approximates a Gaussian blur. The alpha byte is always carried through
 * unchanged. blur checks its input and copies it, so the caller's array is never written. It then
 * ping-pongs two buffers so that each pass reads the previous pass's output. Both passes keep a
 * running per-channel sum over a sliding window, and they clamp any coordinate outside the image
 * to the nearest edge pixel.
 */
package com.telvonex.app.tools.blur.logic

/** 将 32 位 ARGB 图像数组按给定半径做近似高斯模糊（透明度保持不变）。 */
object ImageBlur {
    /**
     * @param pixels ARGB_8888 像素数组；
     * @param width 图像宽度（必须大于 0）；
     * @param height 图像高度（必须大于 0）；
     * @param radius 模糊半径（像素，>= 0）；
     * @return 与输入尺寸一致的 ARGB 像素数组。
     */
    fun blur(pixels: IntArray, width: Int, height: Int, radius: Int): IntArray {
        require(pixels.size == width * height) { "像素数组大小与宽高不符" }
        require(width > 0 && height > 0) { "宽高必须大于 0" }
        // A negative radius is treated as zero, so it returns an unchanged copy instead of
        // failing.
        val r = radius.coerceAtLeast(0)
        if (r == 0) return pixels.copyOf()
        // 用三次盒模糊逼近高斯分布
        var src = pixels.copyOf()
        var dst = IntArray(pixels.size)
        // After each pass the swap moves the fresh output into src, so after all six passes src
        // holds the final result.
        repeat(3) {
            boxBlurHorizontal(src, dst, width, height, r)
            // 下次迭代输入是当前输出，交换引用
            val tmp = src
            src = dst
            dst = tmp
            boxBlurVertical(src, dst, width, height, r)
            // 再次交换，对齐 src/dst
            val tmp2 = src
            src = dst
            dst = tmp2
        }
        return src
    }

    /** 水平方向的盒模糊，透明度取自原像素。 */
    private fun boxBlurHorizontal(src: IntArray, dst: IntArray, width: Int, height: Int, r: Int) {
        // For r = 2 the window is 5 pixels, and integer division truncates each channel average
        // downward.
        val window = r * 2 + 1
        for (y in 0 until height) {
            var sumR = 0
            var sumG = 0
            var sumB = 0
            val rowStart = y * width
            // 初始化窗口，x 位置半径边界用边缘像素补齐
            for (x in -r..r) {
                val px = src[rowStart + clamp(x, 0, width - 1)]
                sumR += (px ushr 16) and 0xFF
                sumG += (px ushr 8) and 0xFF
                sumB += px and 0xFF
            }
            for (x in 0 until width) {
                val outIdx = rowStart + x
                // Alpha is copied from the same position rather than averaged, so every pass
                // preserves the input alpha.
                dst[outIdx] = ((src[outIdx] ushr 24) shl 24) or
                    ((sumR / window) shl 16) or
                    ((sumG / window) shl 8) or
                    (sumB / window)
                // 滑动窗口：移除最左 x-r 像素，加入最右 x+r+1 像素
                val removeIdx = rowStart + clamp(x - r, 0, width - 1)
                val addIdx = rowStart + clamp(x + r + 1, 0, width - 1)
                val removePx = src[removeIdx]
                val addPx = src[addIdx]
                sumR += ((addPx ushr 16) and 0xFF) - ((removePx ushr 16) and 0xFF)
                sumG += ((addPx ushr 8) and 0xFF) - ((removePx ushr 8) and 0xFF)
                sumB += (addPx and 0xFF) - (removePx and 0xFF)
            }
        }
    }

    /** 垂直方向的盒模糊（结构与水平一致，只是坐标轴方向不同）。 */
    private fun boxBlurVertical(src: IntArray, dst: IntArray, width: Int, height: Int, r: Int) {
        val window = r * 2 + 1
        for (x in 0 until width) {
            var sumR = 0
            var sumG = 0
            var sumB = 0
            // The column pass primes and slides its window the same way, stepping by width through
            // the index y*width+x.
            for (y in -r..r) {
                val px = src[clamp(y, 0, height - 1) * width + x]
                sumR += (px ushr 16) and 0xFF
                sumG += (px ushr 8) and 0xFF
                sumB += px and 0xFF
            }
            for (y in 0 until height) {
                val outIdx = y * width + x
                dst[outIdx] = ((src[outIdx] ushr 24) shl 24) or
                    ((sumR / window) shl 16) or
                    ((sumG / window) shl 8) or
                    (sumB / window)
                val removeIdx = clamp(y - r, 0, height - 1) * width + x
                val addIdx = clamp(y + r + 1, 0, height - 1) * width + x
                val removePx = src[removeIdx]
                val addPx = src[addIdx]
                sumR += ((addPx ushr 16) and 0xFF) - ((removePx ushr 16) and 0xFF)
                sumG += ((addPx ushr 8) and 0xFF) - ((removePx ushr 8) and 0xFF)
                sumB += (addPx and 0xFF) - (removePx and 0xFF)
            }
        }
    }

    /** 简化版 clamp。 */
    private fun clamp(v: Int, min: Int, max: Int) = Math.max(min, Math.min(max, v))
}
