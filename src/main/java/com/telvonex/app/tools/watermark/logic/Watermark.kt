/*
 * Computes tiled-watermark geometry. textSizePx scales a font size to the image width, stepX and
 * stepY turn measured text plus spacing factors into grid pitches, and tileGrid lays anchors over
 * a square around the canvas centre.
 */
package com.telvonex.app.tools.watermark.logic

import kotlin.math.hypot

/**
 * 平铺水印几何 —— 纯函数，无 android.* 依赖。
 * 等比缩放保证不同分辨率观感一致；网格播种于半对角线，旋转后也能把裁切角铺满。
 */
object Watermark {

    /** 文字大小的参照画宽（px） */
    const val REFERENCE_WIDTH = 1080f

    data class Tile(val x: Float, val y: Float)

    /** 按图宽等比缩放的文字像素字号（参照 [REFERENCE_WIDTH]）。 */
    fun textSizePx(size: Float, imageWidth: Int): Float {
        require(imageWidth > 0) { "图宽必须大于 0" }
        /**
         * For example, size 24 on a 2160-pixel-wide image gives 24 × 2160 / 1080 = 48 px.
         */
        return size * imageWidth / REFERENCE_WIDTH
    }

    /** 步长：文字尺寸加上字号乘以间距因子。 */
    fun stepX(textWidth: Float, textSize: Float, spacingX: Float): Float =
        textWidth + textSize * spacingX

    fun stepY(textHeight: Float, textSize: Float, spacingY: Float): Float =
        textHeight + textSize * spacingY

    /**
     * 计算平铺水印的锚点网格。
     * 返回各文字锚点 (x,y) 列表，覆盖以画布中心为圆心、半对角线为半径的范围。
     */
    fun tileGrid(width: Int, height: Int, stepX: Float, stepY: Float): List<Tile> {
        require(width > 0 && height > 0) { "宽高必须大于 0" }
        // Non-positive steps would never advance x or y, so the loops below would not end.
        require(stepX > 0f && stepY > 0f) { "步长必须大于 0" }

        val cx = width / 2f
        val cy = height / 2f
        // 半对角线：任意角度下都能铺满画布
        val half = hypot(width.toDouble(), height.toDouble()).toFloat() / 2f
        val margin = stepX // 四边各留一个间距，避免内缩引起边缘空洞

        val xMin = cx - half - margin
        val xMax = cx + half + margin
        // The vertical margin uses stepY, while the horizontal margin on the line above uses
        // stepX.
        val yMin = cy - half - stepY
        val yMax = cy + half + stepY

        val out = ArrayList<Tile>()
        var row = 0
        var y = yMin
        while (y <= yMax) {
            // 奇数行横向错半格（砖墙式），铺得更匀
            val xStart = xMin + if (row % 2 == 0) 0f else stepX / 2f
            var x = xStart
            while (x <= xMax) {
                out.add(Tile(x, y))
                x += stepX
            }
            row++
            y += stepY
        }
        return out
    }
}
