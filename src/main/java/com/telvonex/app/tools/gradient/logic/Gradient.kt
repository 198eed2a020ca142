/*
 * Blends colours between gradient stops and formats the stops as CSS. interpolate and toCss each
 * sort the stops by position, so the input order does not matter. interpolate reads the endpoint
 * colours with parseRgb and formats the blend with toHex.
 */
package com.telvonex.app.tools.gradient.logic

/**
 * 渐变色工具：在多个色点之间线性插值，调角度，生成 CSS linear-gradient。
 */
object Gradient {

    /** 一个色点：hex + 位置（0..1）。 */
    data class Stop(val hex: String, val position: Float) {
        init {
            // A position outside 0..1 throws IllegalArgumentException at construction, so every
            // stop that exists lies within 0..1.
            require(position in 0f..1f) { "色点位置必须在 0-1 之间" }
        }
    }

    /**
     * 在 t 所在的两个相邻色点之间线性插值，返回 t（0..1）处的 hex 颜色（大写 #RRGGBB）。
     * 直接在 sRGB 空间 lerp。
     */
    fun interpolate(stops: List<Stop>, t: Float): String {
        require(stops.size >= 2) { "渐变至少需要 2 个色点" }
        val sorted = stops.sortedBy { it.position }
        // A t outside the stops clamps to the end colour: stops at 0.2 and 0.8 with t = 0.1 return
        // the first hex.
        if (t <= sorted.first().position) return sorted.first().hex.uppercase()
        if (t >= sorted.last().position) return sorted.last().hex.uppercase()
        // 找到 t 所在区间
        for (i in 0 until sorted.size - 1) {
            val a = sorted[i]; val b = sorted[i + 1]
            if (t in a.position..b.position) {
                // Equal positions give a ratio of 0 instead of dividing by zero; a = 0.25, b =
                // 0.75 and t = 0.5 give 0.5.
                val ratio = if (b.position == a.position) 0f
                    else (t - a.position) / (b.position - a.position)
                val (r1, g1, b1) = parseRgb(a.hex) ?: return a.hex.uppercase()
                val (r2, g2, b2) = parseRgb(b.hex) ?: return b.hex.uppercase()
                // toInt truncates: red going from 255 to 0 at ratio 0.5 gives 127.5, so 127.
                val r = (r1 + (r2 - r1) * ratio).toInt()
                val g = (g1 + (g2 - g1) * ratio).toInt()
                val blue = (b1 + (b2 - b1) * ratio).toInt()
                return toHex(r, g, blue)
            }
        }
        return sorted.last().hex.uppercase()
    }

    /**
     * 生成 CSS linear-gradient 字符串。
     *
     * 例：`linear-gradient(90deg, #FF0000 0%, #00FF00 50%, #0000FF 100%)`
     */
    fun toCss(stops: List<Stop>, angleDeg: Int): String {
        val sorted = stops.sortedBy { it.position }
        val stopsStr = sorted.joinToString(", ") { "${it.hex.uppercase()} ${(it.position * 100).toInt()}%" }
        return "linear-gradient($angleDeg" + "deg, $stopsStr)"
    }

    // ===== 工具 =====

    fun parseRgb(hex: String): Triple<Int, Int, Int>? {
        val c = hex.trim().removePrefix("#")
        // Only exactly six hex digits after an optional # are accepted, so shorthand such as #FFF
        // yields null.
        if (c.length != 6 || !c.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        return try {
            Triple(
                c.substring(0, 2).toInt(16),
                c.substring(2, 4).toInt(16),
                c.substring(4, 6).toInt(16),
            )
        } catch (_: NumberFormatException) { null }
    }

    fun toHex(r: Int, g: Int, b: Int): String =
        "#%02X%02X%02X".format(r, g, b)
}
