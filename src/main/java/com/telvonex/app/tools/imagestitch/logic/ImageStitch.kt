/*
 * Computes where each image sits on a stitched canvas without touching pixels. layout takes the
 * image sizes and a direction and returns the canvas size plus one placement per input, in input
 * order. Images are laid out along a running cursor on the stitching axis and centred on the other
 * axis.
 */
package com.telvonex.app.tools.imagestitch.logic

/**
 * 图片拼接的纯逻辑。
 */
object ImageStitch {

    /** 拼接方向 */
    enum class Direction { HORIZONTAL, VERTICAL }

    /** 单张图片的尺寸（像素） */
    data class Size(val width: Int, val height: Int) {
        /**
         * Zero or negative dimensions throw IllegalArgumentException, so every Size that reaches
         * layout is positive.
         */
        init { require(width > 0 && height > 0) { "图片尺寸必须大于 0" } }
    }

    /** 单张图片在大图中的落点 */
    data class Placement(val x: Int, val y: Int, val width: Int, val height: Int)

    /** 一次拼接的完整布局结果 */
    data class Layout(val output: Size, val placements: List<Placement>)

    /**
     * 算出所有图片在大图里的坐标与总尺寸。
     *
     * - 横拼：所有图按高度对齐，最高那张决定大图高度，其余的上下居中
     * - 纵拼：所有图按宽度对齐，最宽那张决定大图宽度，其余的左右居中
     * - [gap]：图间间隔；负值等同于不留间隔
     *
     * 图片数量不足 2 张时返回 null（没法拼）。
     */
    fun layout(sizes: List<Size>, direction: Direction, gap: Int = 0): Layout? {
        if (sizes.size < 2) return null
        val safeGap = gap.coerceAtLeast(0)
        return when (direction) {
            Direction.HORIZONTAL -> {
                val outH = sizes.maxOf { it.height }
                // Gaps sit only between images, for example widths 100 and 200 with gap 10 give
                // 100 + 200 + 10 × 1 = 310.
                val outW = sizes.sumOf { it.width } + safeGap * (sizes.size - 1)
                var cursor = 0
                val placements = sizes.map { s ->
                    val p = Placement(cursor, (outH - s.height) / 2, s.width, s.height)
                    cursor += s.width + safeGap
                    p
                }
                Layout(Size(outW, outH), placements)
            }
            Direction.VERTICAL -> {
                val outW = sizes.maxOf { it.width }
                val outH = sizes.sumOf { it.height } + safeGap * (sizes.size - 1)
                var cursor = 0
                val placements = sizes.map { s ->
                    val p = Placement((outW - s.width) / 2, cursor, s.width, s.height)
                    cursor += s.height + safeGap
                    p
                }
                Layout(Size(outW, outH), placements)
            }
        }
    }
}
