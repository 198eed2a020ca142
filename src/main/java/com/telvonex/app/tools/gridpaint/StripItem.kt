/*
 * Items of the strip; only Char carries a bitmap, and GridPaintViewModel recycles it.
 */
package com.telvonex.app.tools.gridpaint

import android.graphics.Bitmap

/** 字条上的一项:字 / 空格 / 换行. */
sealed interface StripItem {
    data class Char(val bitmap: Bitmap) : StripItem
    object Space : StripItem
    object Newline : StripItem
}
