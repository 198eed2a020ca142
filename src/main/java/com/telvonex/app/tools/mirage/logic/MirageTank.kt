/*
 * Blends two same-size ARGB pictures into one grey picture with alpha (a "mirage tank" image): laid over white
 * it reads as the surface picture, over black as the hidden one. The surface's grey level is lifted into the
 * upper half s = 0.5 + L/2 and the hidden one's pressed into the lower half h = factor * L/2 (L in 0..1), then
 * each output pixel gets alpha a = 1 - s + h and grey c = h / a, so that over white a*c + (1 - a) = s and over
 * black a*c = h. The inputs' own alpha is not used.
 */
package com.telvonex.app.tools.mirage.logic

import kotlin.math.roundToInt

object MirageTank {
    /** factor (0..1) scales the hidden picture's brightness; 0 leaves it all black. */
    fun blend(surface: IntArray, hidden: IntArray, factor: Float): IntArray {
        require(surface.size == hidden.size) { "两张图的像素数不一致" }
        return IntArray(surface.size) { i ->
            val s = 0.5f + gray(surface[i]) / 2f
            val h = factor * gray(hidden[i]) / 2f
            val a = 1f - s + h
            val c = if (a > 0f) (h / a * 255f).roundToInt().coerceIn(0, 255) else 0
            ((a * 255f).roundToInt() shl 24) or (c shl 16) or (c shl 8) or c
        }
    }

    /** Luminance of an ARGB pixel, 0..1. */
    private fun gray(p: Int): Float =
        (0.299f * ((p shr 16) and 0xFF) + 0.587f * ((p shr 8) and 0xFF) + 0.114f * (p and 0xFF)) / 255f
}
