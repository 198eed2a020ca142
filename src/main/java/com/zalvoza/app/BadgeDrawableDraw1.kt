/*
 * Adapts ChatPage.BadgeDrawable.drawX into a one-argument function, binding a fixed rect and unit.
 */
package com.zalvoza.app

internal class BadgeDrawableDraw1(private val rect: android.graphics.Rect, private val unit: Float) : Function1<Float, Float> {
    override fun invoke(p1: Float): Float = ChatPage.BadgeDrawable.drawX(rect, unit, p1)
}
