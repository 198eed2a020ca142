/*
 * Converts text to Unicode superscript or subscript by swapping digits, plus, minus and
 * parentheses one character at a time.
 */
package com.telvonex.app.tools.numberscript.logic

object ScriptConverter {

    enum class ScriptType { SUPER, SUB }

    private val superMap = mapOf(
        '0' to '⁰', '1' to '¹', '2' to '²', '3' to '³', '4' to '⁴',
        '5' to '⁵', '6' to '⁶', '7' to '⁷', '8' to '⁸', '9' to '⁹',
        '+' to '⁺', '-' to '⁻', '(' to '⁽', ')' to '⁾',
    )

    private val subMap = mapOf(
        '0' to '₀', '1' to '₁', '2' to '₂', '3' to '₃', '4' to '₄',
        '5' to '₅', '6' to '₆', '7' to '₇', '8' to '₈', '9' to '₉',
        '+' to '₊', '-' to '₋', '(' to '₍', ')' to '₎',
    )

    fun convert(input: CharSequence, type: ScriptType): String {
        val map = if (type == ScriptType.SUPER) superMap else subMap
        return buildString(input.length) {
            for (ch in input) {
                // Characters missing from the chosen table pass through unchanged, so "H2O" with
                // SUB becomes "H₂O". Each input char yields exactly one output char, which matches
                // the buffer capacity.
                append(map[ch] ?: ch)
            }
        }
    }
}
