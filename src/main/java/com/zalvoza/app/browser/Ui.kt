/*
 * The browser package's shared look: its palette, dp conversion, ripple backgrounds, press
 * feedback by control kind, text lines and chips, and the small worker pool whose threads end
 * when idle.
 */
package com.zalvoza.app.browser

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import java.util.concurrent.ExecutorService
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** 浏览器配色 */
object Ui {
    val PRIMARY = 0xFF2F6BFF.toInt()
    val ICON = 0xFF3C4250.toInt()
    val RED = 0xFFE5484D.toInt()
    val WHITE = 0xFFFFFFFF.toInt()
    val BG = 0xFFF3F5F9.toInt()
    val FIELD = 0xFFE8EBF1.toInt()
    val TEXT = 0xFF1B1F29.toInt()
    val SUB = 0xFF7A8294.toInt()
    val DIM = 0x66000000
}

fun dp(ctx: Context, v: Int): Int = com.zalvoza.app.px(ctx, v)
@JvmName("dpOf") fun Context.dp(v: Int): Int = dp(this, v)

/** Ripple over an optional rounded fill; the mask keeps the ripple inside the same corners. */
fun rippleOf(color: Int?, radius: Float): Drawable {
    fun shape(c: Int) = GradientDrawable().apply { setColor(c); cornerRadius = radius }
    return RippleDrawable(ColorStateList.valueOf(0x22000000), color?.let { shape(it) }, shape(Ui.WHITE))
}

/** Shrinks the view a little while pressed; the listener returns false so clicks still fire. */
fun pressFeedback(view: View, kind: BPress) {
    val s = when (kind) { BPress.ICON -> 0.86f; BPress.FAB -> 0.9f; BPress.CHIP, BPress.PRIMARY -> 0.94f; BPress.CARD -> 0.96f; BPress.ROW -> 0.98f }
    view.setOnTouchListener { v, e ->
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> v.animate().scaleX(s).scaleY(s).setDuration(90).start()
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(140).start()
        }
        false
    }
}

/** One line of text, cut with an ellipsis. */
fun Context.label(s: String, sp: Int, color: Int) = TextView(this).apply {
    text = s; textSize = sp.toFloat(); setTextColor(color); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
}

/** A rounded text button for rows of actions. */
fun Context.chip(label: String, onClick: () -> Unit) = TextView(this).apply {
    text = label; textSize = 14f; setTextColor(Ui.PRIMARY); gravity = Gravity.CENTER
    setPadding(dp(14), dp(7), dp(14), dp(7)); background = rippleOf(Ui.FIELD, dp(16).toFloat())
    layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(4), dp(4), dp(4), dp(4)) }
    pressFeedback(this, BPress.CHIP); setOnClickListener { onClick() }
}

/** [n] daemon workers that end after 30 s without work. */
fun idlePool(n: Int): ExecutorService =
    ThreadPoolExecutor(n, n, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { r -> Thread(r).apply { isDaemon = true } }
        .apply { allowCoreThreadTimeOut(true) }
