/*
 * Tiles an image with text cells, stepping charWidth across and rowHeight down, and gives each
 * cell a centre pixel to sample and a character index that cycles through the text.
 */
package com.telvonex.app.tools.textimage.logic

object TextImage {
    data class Cell(val x: Float, val y: Float, val sampleX: Int, val sampleY: Int, val charIndex: Int)

    fun cells(width: Int, height: Int, rowHeight: Float, charWidth: Float, textLength: Int): List<Cell> {
        require(width > 0 && height > 0) { "宽高必须大于 0" }
        require(rowHeight > 0f && charWidth > 0f) { "行高和字宽必须大于 0" }
        require(textLength > 0) { "文字不能为空" }
        val result = mutableListOf<Cell>()
        var index = 0
        var y = 0f
        while (y < height) {
            var x = 0f
            while (x < width) {
                var sampleX = (x + charWidth / 2f).toInt()
                var sampleY = (y + rowHeight / 2f).toInt()
                // The last column or row may overhang the edge, so its centre is clamped: with
                // width 10 and charWidth 4, the cell at x=8 has centre 10, which becomes 9.
                if (sampleX >= width) sampleX = width - 1
                if (sampleY >= height) sampleY = height - 1
                result += Cell(x, y, sampleX, sampleY, index % textLength)
                index++
                x += charWidth
            }
            y += rowHeight
        }
        return result
    }

    fun clampSample(value: Int, max: Int): Int = value.coerceIn(0, max - 1)
}
