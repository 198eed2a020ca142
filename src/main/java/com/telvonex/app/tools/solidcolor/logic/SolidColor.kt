/*
 * Parses hex colour text into ARGB ints and builds an IntArray filled with a single colour, with
 * each side clamped to 1..MAX_SIDE. Inputs that cannot be parsed come back as null rather than as
 * an exception.
 */
package com.telvonex.app.tools.solidcolor.logic

object SolidColor {
    const val MAX_SIDE = 2048

    fun parseHex(input: String): Int? {
        val s = input.trim().removePrefix("#")
        return try {
            when (s.length) {
                // Each shorthand digit is doubled, with alpha forced opaque, so "f0a" becomes ff,
                // 00, aa, giving 0xFFFF00AA.
                3 -> {
                    val r = s[0].toString().repeat(2).toInt(16)
                    val g = s[1].toString().repeat(2).toInt(16)
                    val b = s[2].toString().repeat(2).toInt(16)
                    (0xFF shl 24) or (r shl 16) or (g shl 8) or b
                }
                // Six digits are RRGGBB with FF alpha added, so "336699" becomes 0xFF336699.
                6 -> (0xFF shl 24) or s.toInt(16)
                // Eight digits are AARRGGBB. They are parsed as a Long because values above
                // 0x7FFFFFFF overflow Int, and toInt keeps the low 32 bits.
                8 -> s.toLong(16).toInt()
                else -> null
            }
        } catch (e: NumberFormatException) {
            null
        }
    }

    fun toHex(color: Int): String =
        if (color ushr 24 == 0xFF) "".format(color and 0xFFFFFF)
        else "".format(color)

    fun clampSide(value: Int): Int = value.coerceIn(1, MAX_SIDE)

    // 把单色铺满 width*height，返回 ARGB 像素
    fun makePixels(width: Int, height: Int, color: Int): IntArray {
        // Zero or negative sizes become 1, so w*h is at most 4,194,304.
        val w = clampSide(width); val h = clampSide(height)
        return IntArray(w * h) { color }
    }
}
