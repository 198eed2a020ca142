/*
 * Bounds of the text-image font-size slider (the same 4..40 that TextImageViewModel.setFontSize clamps to) and
 * the background presets offered as chips.
 */
package com.telvonex.app.tools.textimage

import android.graphics.Color

object TextImageConstants {
    const val FONT_SIZE_MIN = 4
    const val FONT_SIZE_MAX = 40
    const val BACKGROUND_WHITE = Color.WHITE
    const val BACKGROUND_BLACK = Color.BLACK
    const val BACKGROUND_TRANSPARENT = Color.TRANSPARENT
}
