/*
 * Holds an 8-bit ARGB color, checks every channel when it is built, and formats it as a hex string
 * or a CSS rgba string. It also derives a weighted brightness, which decides whether the color
 * counts as light. parseHex turns text back into a color, and every parsed value passes the same
 * range check in the constructor.
 */
package com.telvonex.app.tools.argb.logic

import java.util.Locale

/**
 * 一个 8 位 ARGB 颜色，四个通道各 0-255
 *
 *  - 0 为完全透明（alpha）或完全不发光（RGB）
 *  - 255 为完全不透明或达到上限
 */
data class ArgbColor(
    val a: Int,
    val r: Int,
    val g: Int,
    val b: Int,
) {
    init {
        // Any channel outside 0..255 throws IllegalArgumentException here, so an invalid color can
        // never exist and toHex always yields exactly two digits per channel.
        require(a in 0..255 && r in 0..255 && g in 0..255 && b in 0..255) {
            "ARGB 四个通道都必须在 0-255 之间"
        }
    }

    /** #AARRGGBB（含透明度） */
    fun toHex(): String =
        "#%02X%02X%02X%02X".format(a, r, g, b)

    /** rgba(r, g, b, a)，alpha 归一化到 [0,1] 保留 2 位小数 */
    fun toCssRgba(): String {
        // Alpha 128 gives 128/255 ≈ 0.502, which prints as "0.50", while 255 prints as "1.00".
        val alphaText = "%.2f".format(Locale.ROOT, a / 255f)
        return "rgba($r, $g, $b, $alphaText)"
    }

    /** 亮度（0.299 / 0.587 / 0.114 加权），0-1 */
    fun luminance(): Float = (r * 0.299f + g * 0.587f + b * 0.114f) / 255f

    /** 亮度是否超过 0.6 */
    fun isLight(): Boolean = luminance() > 0.6f

    companion object {
        /**
         * 解析 #RRGGBB / #AARRGGBB 形式的 hex 字符串
         *  - 长度 6：RRGGBB，alpha 留 255
         *  - 长度 8：AARRGGBB，alpha 取值
         *  - 其他长度或非法字符：null
         */
        fun parseHex(hex: String): ArgbColor? {
            val cleaned = hex.trim().removePrefix("#")
            if (cleaned.length != 6 && cleaned.length != 8) return null
            // This explicit digit check also rejects signs such as "+1FFFFF", which toInt(16)
            // would otherwise accept, so the catch below is rarely reached.
            if (!cleaned.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
            return try {
                if (cleaned.length == 6) {
                    val r = cleaned.substring(0, 2).toInt(16)
                    val g = cleaned.substring(2, 4).toInt(16)
                    val b = cleaned.substring(4, 6).toInt(16)
                    // Six digits get full opacity, so "FF8000" becomes (255, 255, 128, 0).
                    ArgbColor(255, r, g, b)
                } else {
                    val a = cleaned.substring(0, 2).toInt(16)
                    val r = cleaned.substring(2, 4).toInt(16)
                    val g = cleaned.substring(4, 6).toInt(16)
                    val b = cleaned.substring(6, 8).toInt(16)
                    ArgbColor(a, r, g, b)
                }
            } catch (e: NumberFormatException) {
                null
            }
        }
    }
}
