/*
 * Small drawing helpers for the view screens built in code: dp to px, rounded and round backgrounds, and the
 * style of a button on a dark floating bar (DragBox).
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.widget.TextView

fun px(ctx: Context, dp: Int): Int = (dp * ctx.resources.displayMetrics.density + 0.5f).toInt()

/** A rounded rectangle filled with [color], with an optional [strokeDp]-wide border. */
fun Context.shape(color: Int, radiusDp: Float, strokeColor: Int = 0, strokeDp: Float = 0f): GradientDrawable =
    GradientDrawable().apply {
        val d = resources.displayMetrics.density
        setColor(color); cornerRadius = radiusDp * d
        if (strokeDp > 0f) setStroke((strokeDp * d + 0.5f).toInt().coerceAtLeast(1), strokeColor)
    }

fun shape(ctx: Context, color: Int, radiusDp: Float): GradientDrawable = ctx.shape(color, radiusDp)

fun circle(color: Int): GradientDrawable = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color) }

/** A text button on a dark bar: white bold text on a translucent dark pill. */
fun styleBarButton(tv: TextView) {
    val ctx = tv.context
    tv.textSize = 13f; tv.typeface = Typeface.DEFAULT_BOLD; tv.setTextColor(0xFFFFFFFF.toInt())
    tv.setPadding(px(ctx, 12), px(ctx, 7), px(ctx, 12), px(ctx, 7))
    tv.background = ctx.shape(0x99141A21.toInt(), 16f)
}
