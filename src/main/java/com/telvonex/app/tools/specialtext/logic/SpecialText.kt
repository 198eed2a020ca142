/*
 * Converts ASCII letters and digits into Unicode mathematical alphanumeric characters by adding
 * the offset from 'A', 'a' or '0' to a per-style base code point. A few letters are instead taken
 * from per-style exception maps. Characters with no mapping pass through unchanged, and convertAll
 * applies every Style to the same input.
 */
package com.telvonex.app.tools.specialtext.logic

object SpecialText {
    enum class Style(val label: String) {
        BOLD(""),
        ITALIC(""),
        BOLD_ITALIC(""),
        DOUBLE_STRUCK(""),
        SCRIPT("")
    }

    /**
     * These script capitals use the fixed Letterlike Symbols code points in the exception map
     * instead of base plus offset, for example 'B' maps to U+212C.
     */
    private val scriptCapExceptions = mapOf(
        'B' to 0x212C, 'E' to 0x2130, 'F' to 0x2131, 'H' to 0x210B,
        'I' to 0x2110, 'L' to 0x2112, 'M' to 0x2133, 'R' to 0x211B
    )
    private val scriptSmallExceptions = mapOf('e' to 0x212F, 'g' to 0x210A, 'o' to 0x2134)
    private val doubleStruckCapExceptions = mapOf(
        'C' to 0x2102, 'H' to 0x210D, 'N' to 0x2115, 'P' to 0x2119, 'Q' to 0x211A, 'R' to 0x211D, 'Z' to 0x2124
    )
    private val italicSmallExceptions = mapOf('h' to 0x210E)

    // 每种样式的标准 Unicode 数学字母起始码点
    private data class Bases(val cap: Int?, val small: Int?, val digit: Int?)

    /**
     * A null digit base means digits stay as plain '0'..'9' for that style.
     */
    private val bases: Map<Style, Bases> = mapOf(
        Style.BOLD to Bases(0x1D400, 0x1D41A, 0x1D7CE),
        Style.ITALIC to Bases(0x1D434, 0x1D44E, null),       // 斜体无数字
        Style.BOLD_ITALIC to Bases(0x1D468, 0x1D482, null),
        Style.DOUBLE_STRUCK to Bases(0x1D538, 0x1D552, 0x1D7D8),
        Style.SCRIPT to Bases(0x1D49C, 0x1D4B6, null)
    )

    /** 把普通文本转成指定样式的 Unicode 数学字母；无对应字符保留原样 */
    fun convert(input: String, style: Style): String {
        if (input.isEmpty()) return ""
        // getValue throws if a Style has no entry, so every new Style needs a Bases here.
        val b = bases.getValue(style)
        val sb = StringBuilder()
        for (ch in input) {
            // For BOLD, 'C' gives 0x1D400 + 2 = 0x1D402, and '7' gives 0x1D7CE + 7 = 0x1D7D5.
            val cp: Int? = when (ch) {
                in 'A'..'Z' -> when (style) {
                    Style.SCRIPT -> scriptCapExceptions[ch] ?: (b.cap!! + (ch - 'A'))
                    Style.DOUBLE_STRUCK -> doubleStruckCapExceptions[ch] ?: (b.cap!! + (ch - 'A'))
                    else -> b.cap?.plus(ch - 'A')
                }
                in 'a'..'z' -> when (style) {
                    Style.SCRIPT -> scriptSmallExceptions[ch] ?: (b.small!! + (ch - 'a'))
                    Style.ITALIC -> italicSmallExceptions[ch] ?: (b.small!! + (ch - 'a'))
                    else -> b.small?.plus(ch - 'a')
                }
                in '0'..'9' -> b.digit?.plus(ch - '0')
                else -> null
            }
            // appendCodePoint writes a surrogate pair for code points above 0xFFFF and a single
            // char for the Letterlike exceptions.
            if (cp == null) sb.append(ch) else sb.appendCodePoint(cp)
        }
        return sb.toString()
    }

    /** 对同一输入生成全部样式结果 */
    fun convertAll(input: String): List<Pair<Style, String>> =
        Style.entries.map { it to convert(input, it) }
}
