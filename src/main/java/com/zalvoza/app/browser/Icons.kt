/*
 * Wraps an IconView, centered at the icon size, in a clickable frame with a minimum size. The
 * frame's tag holds that IconView, so getIconView can later change its kind or tint; the cast
 * works only on frames built here.
 */
package com.zalvoza.app.browser

import android.content.Context
import android.view.Gravity
import android.widget.FrameLayout

fun Context.iconButton(kind: IconView.Kind, sizeDp: Int = 44, iconDp: Int = 22, tint: Int = Ui.ICON, onClick: () -> Unit): FrameLayout {
    return FrameLayout(this).apply {
        val iv = IconView(this@iconButton, kind, tint)
        addView(iv, FrameLayout.LayoutParams(dp(iconDp), dp(iconDp), Gravity.CENTER))
        minimumWidth = dp(sizeDp); minimumHeight = dp(sizeDp)   // minimum touch target
        isClickable = true
        background = rippleOf(null, dp(sizeDp) / 2f)
        pressFeedback(this, BPress.ICON)
        setOnClickListener { onClick() }
        tag = iv
    }
}

fun FrameLayout.getIconView(): IconView = tag as IconView
