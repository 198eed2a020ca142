/*
 * Turns an ARGB pixel array into a pencil sketch. It makes a grayscale copy and inverts it, then
 * blurs the inverted copy. Each gray value is then color-dodged by the blur, and each source
 * pixel's alpha is kept.
 */
package com.telvonex.app.tools.sketch.logic

import com.telvonex.app.tools.blur.logic.ImageBlur

/** 照片转素描的纯函数核心（线程无关）。 */
object ImageSketch {

    /**
     * 将 ARGB_8888 像素数组转为素描（灰度铅笔）效果。
     *
     * @param pixels ARGB_8888 像素数组
     * @param width  图像宽度
     * @param height 图像高度
     * @param blurRadius 内部模糊半径（影响线条粗细），越大越粗
     */
    fun sketch(pixels: IntArray, width: Int, height: Int, blurRadius: Int = 3): IntArray {
        // Fails fast when the array length and the dimensions disagree, because every later loop
        // indexes all arrays by the same position.
        require(pixels.size == width * height) { "像素数组大小与宽高不符" }

        // 1. 灰度
        val gray = IntArray(pixels.size)
        for (i in pixels.indices) {
            val r = (pixels[i] shr 16) and 0xFF
            val g = (pixels[i] shr 8) and 0xFF
            val b = pixels[i] and 0xFF
            // The weights sum to 1, so the gray value stays in 0..255. toInt truncates rather than
            // rounds.
            gray[i] = (0.299 * r + 0.587 * g + 0.114 * b).toInt()
        }

        // 2. 反色
        val inverted = IntArray(pixels.size) { i ->
            val v = 255 - gray[i]
            // 构造 ARGB 灰度像素，供 blur 使用
            (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        }

        // 3. 模糊
        val blurred = ImageBlur.blur(inverted, width, height, radius = blurRadius)

        // 4. 颜色减淡
        val result = IntArray(pixels.size)
        for (i in pixels.indices) {
            val a = (pixels[i] ushr 24) and 0xFF
            // The inverted input has equal R, G and B, so one channel is read as the blurred
            // level.
            val blurredLevel = (blurred[i] shr 16) and 0xFF // R 通道
            // Color dodge brightens gray by the blurred inverse, and a fully white blur gives
            // white directly, which avoids dividing by zero. For example, gray 100 with blur 55
            // gives 100*255/200 = 127. Gray 100 with blur 155 gives 255.
            val v = if (255 - blurredLevel <= 0) 255 else minOf(255, (gray[i] * 255 / (255 - blurredLevel)))
            result[i] = (a shl 24) or (v shl 16) or (v shl 8) or v
        }
        return result
    }
}
