/*
 * Turns packed ARGB ints into #RRGGBB text, judges such text light or dark by weighted luminance,
 * and orders swatches by pixel weight; isLight expects exactly the six-digit form that formatHex
 * produces.
 */
package com.telvonex.app.tools.imagecolor.logic

/**
 * 主题色展示规则。
 */
object ThemeColor {
    /** 人类易读的 RGB 十六进制。 */
    fun formatHex(argb: Int): String {
        // Alpha in the top byte is dropped; for example 0xFF336699 gives red 0x33.
        val red = argb shr 16 and 0xFF
        val green = argb shr 8 and 0xFF
        val blue = argb and 0xFF
        return "#%02X%02X%02X".format(red, green, blue)
    }

    /** 按亮度判断是否为浅色（亮度高于 0.6）；无法解析时当作浅色。 */
    fun isLight(hex: String): Boolean {
        val clean = hex.trim().removePrefix("#")
        // Empty input or three-digit shorthand lands here and counts as light.
        if (clean.length != 6) return true
        // 六位十六进制转三段亮度，任一段解析失败都按浅色处理。
        val red = clean.substring(0, 2).toIntOrNull(16) ?: return true
        val green = clean.substring(2, 4).toIntOrNull(16) ?: return true
        val blue = clean.substring(4, 6).toIntOrNull(16) ?: return true
        // Weights sum to 1, so luma spans 0 to 1; pure red gives 0.299, which counts as dark.
        val luma = (0.299f * red + 0.587f * green + 0.114f * blue) / 255f
        return luma > 0.6f
    }

    /** 按 population 由高到低排序，同 population 时按色名排序。 */
    fun rankSwatches(swatches: List<ThemeSwatch>): List<ThemeSwatch> =
        swatches.sortedWith(compareByDescending<ThemeSwatch> { it.population }.thenBy { it.name })

    /** 主题色卡。 */
    data class ThemeSwatch(
        /** 展示名称。 */
        val name: String,
        /** #RRGGBB 十六进制。 */
        val hex: String,
        /** 像素权重。 */
        val population: Int,
    )
}
