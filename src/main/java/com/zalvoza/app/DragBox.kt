/*
 * Provides a floating LinearLayout that a 400 ms long press turns into a drag. Before that,
 * touches pass through to the children. During the drag the box moves by translation, is clamped
 * inside its parent, and its position is saved as a fraction of the parent's size under the given
 * key. The long press also shows a toggle button for four seconds, and tapping it hides or
 * restores all other children. The saved position is reapplied after each size change through
 * restore, and all timers run on a main-thread handler.
 */
package com.zalvoza.app

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.hypot

/** 可长按拖动的浮层容器：拖动位置持久化；长按后显示“隐藏/显示”，点击切换子元素隐藏。 */
class DragBox(
  ctx: Context,
  private val prefs: SharedPreferences,
  private val key: String,
  private val pill: Boolean = false,
) : LinearLayout(ctx) {
  /**
   * This main-looper handler runs both the long-press timer and the timer that removes the toggle.
   */
  private val h = Handler(Looper.getMainLooper())
  private var dragging = false; private var editing = false; private var hidden = false
  private var downX = 0f; private var downY = 0f; private var lastX = 0f; private var lastY = 0f
  /**
   * refX/refY hold the raw touch point when the drag began, and baseTx/baseTy hold the translation
   * at that moment. Drag offsets are measured from these values.
   */
  private var refX = 0f; private var refY = 0f; private var baseTx = 0f; private var baseTy = 0f
  /**
   * Holds the background removed while hidden and puts it back on unhide. It is null whenever the
   * box is not hidden.
   */
  private var savedBg: Drawable? = null
  /**
   * If the finger travels more than this many pixels before the long press fires, the long press
   * is cancelled, so scrolls and taps pass through.
   */
  private val slop = ViewConfiguration.get(ctx).scaledTouchSlop
  private val longPress = Runnable { startDrag() }
  private val editEnd = Runnable { endEdit() }
  /**
   * Stores each child's visibility from before the hide, so unhiding returns GONE or INVISIBLE
   * children to their earlier state instead of showing all of them.
   */
  private val prevVis = HashMap<View, Int>()
  /**
   * The toggle is attached only while editing. Its click flips hidden, and setHidden then also
   * ends editing.
   */
  private val toggle: TextView = TextView(ctx).apply {
    styleBarButton(this); setTextColor(Color.parseColor("#FFC66D"))
    if (pill) background = shape(ctx, Color.parseColor("#99141A21"), 18f)
    isClickable = true; setOnClickListener { setHidden(!hidden) }
  }
  /**
   * Being clickable makes the box accept the DOWN itself, so later MOVE and UP events still arrive
   * when no child takes the touch.
   */
  init { isClickable = true }

  /**
   * Calling this with the current value changes nothing, but it still removes the toggle through
   * endEdit.
   */
  fun setHidden(v: Boolean) {
    if (v != hidden) {
      hidden = v
      if (hidden) {
        // The toggle is skipped so it stays visible and can undo the hide.
        for (i in 0 until childCount) { val c = getChildAt(i); if (c !== toggle) { prevVis[c] = c.visibility; c.visibility = GONE } }
        if (savedBg == null) savedBg = background
        background = null
        // A minimum of 48×40 dp keeps the emptied box big enough to grab. At density 2.0 that is
        // 96×80 px.
        minimumWidth = (48 * resources.displayMetrics.density).toInt()
        minimumHeight = (40 * resources.displayMetrics.density).toInt()
      } else {
        // Children not in the map, such as ones added while hidden, become VISIBLE.
        for (i in 0 until childCount) { val c = getChildAt(i); if (c !== toggle) c.visibility = prevVis[c] ?: VISIBLE }
        prevVis.clear()
        savedBg?.let { background = it; savedBg = null }
        minimumWidth = 0; minimumHeight = 0
      }
      requestLayout()
    }
    endEdit()
  }

  /** 恢复显示。 */
  fun resetHidden() = setHidden(false)

  private fun startEdit() {
    // The label names what a tap will do: 显示 when hidden, otherwise 隐藏.
    editing = true; toggle.text = if (hidden) "显示" else "隐藏"
    // The toggle is added once, after the existing children. The pill style gives it an 8 dp left
    // margin.
    if (toggle.parent == null) addView(toggle, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT).apply { if (pill) leftMargin = (8 * resources.displayMetrics.density).toInt() })
    // Restarts the four-second timer that removes the toggle.
    h.removeCallbacks(editEnd); h.postDelayed(editEnd, 4000)
  }
  /**
   * Can be called when not editing; it removes the toggle only if the toggle is attached here.
   */
  private fun endEdit() { editing = false; h.removeCallbacks(editEnd); if (toggle.parent === this) removeView(toggle) }

  /**
   * Every event passes through here before the children see it, so the long press is detected even
   * when a child consumes the touch.
   */
  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    when (ev.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        // A new touch while editing pushes the toggle's removal back by four seconds.
        dragging = false; if (editing) { h.removeCallbacks(editEnd); h.postDelayed(editEnd, 4000) }
        downX = ev.rawX; downY = ev.rawY; lastX = downX; lastY = downY
        // Raw screen coordinates stay consistent while the box's own translation changes under the
        // finger.
        h.postDelayed(longPress, 400)
      }
      MotionEvent.ACTION_MOVE -> {
        lastX = ev.rawX; lastY = ev.rawY
        // Moving past the slop before the long press fires cancels it.
        if (!dragging && hypot(lastX - downX, lastY - downY) > slop) h.removeCallbacks(longPress)
      }
    }
    // While dragging, events go only to drag, never to the children, and are reported as consumed.
    if (dragging) { drag(ev); return true }
    val r = super.dispatchTouchEvent(ev)
    // A pending long press is cleared when the gesture ends, so a press shorter than 400 ms never
    // starts a drag.
    if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) h.removeCallbacks(longPress)
    return r
  }

  private fun cancelChildren() {
    val t = SystemClock.uptimeMillis()
    // A synthetic CANCEL sent through the superclass dispatch makes the children drop any press
    // they were tracking, so lifting the finger after a drag does not click them.
    MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 0f, 0f, 0).also { super.dispatchTouchEvent(it); it.recycle() }
  }
  private fun startDrag() {
    dragging = true; cancelChildren(); startEdit(); performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
    // Stops scrolling ancestors from intercepting the rest of the gesture.
    parent?.requestDisallowInterceptTouchEvent(true)
    // The drag starts from the latest recorded touch point, so the box does not jump when dragging
    // begins.
    refX = lastX; refY = lastY; baseTx = translationX; baseTy = translationY
    // The box lifts slightly while dragging; these values are reset on UP or CANCEL.
    alpha = 0.85f; scaleX = 1.06f; scaleY = 1.06f
  }
  private fun drag(ev: MotionEvent) {
    when (ev.actionMasked) {
      // Example: base translation 10, touch started at 100 and is now at 150, so the target is 60
      // before clamping.
      MotionEvent.ACTION_MOVE -> moveTo(baseTx + ev.rawX - refX, baseTy + ev.rawY - refY)
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        dragging = false; alpha = 1f; scaleX = 1f; scaleY = 1f
        val parentView = parent as? View ?: return
        // Nothing is saved while the parent has no size, which avoids dividing by zero below.
        if (parentView.width <= 0 || parentView.height <= 0) return
        // Example: a translation of 300 in a 1200-wide parent is saved as 0.25, so the position
        // scales to other parent sizes.
        prefs.edit().putFloat("pos_${key}_x", translationX / parentView.width)
          .putFloat("pos_${key}_y", translationY / parentView.height).apply()
      }
    }
  }
  private fun moveTo(tx: Float, ty: Float) {
    val parentView = parent as? View ?: return
    // The limits keep the box inside the parent, given its layout position. Example: left 50,
    // width 100 and parent width 400 allow −50 to 250.
    val minTx = (-left).toFloat(); val maxTx = (parentView.width - left - width).toFloat()
    val minTy = (-top).toFloat(); val maxTy = (parentView.height - top - height).toFloat()
    // minOf/maxOf keep the range ordered when the box is larger than the parent; otherwise
    // coerceIn would throw because min would exceed max.
    translationX = tx.coerceIn(minOf(minTx, maxTx), maxOf(minTx, maxTx))
    translationY = ty.coerceIn(minOf(minTy, maxTy), maxOf(minTy, maxTy))
  }
  fun restore() {
    // Skipped during a drag so a layout pass cannot pull the box away from the finger.
    if (dragging) return
    val parentView = parent as? View ?: return
    // Both widths must be laid out, because moveTo's clamp depends on them.
    if (parentView.width <= 0 || width <= 0) return
    // Only a stored x key triggers a restore; y falls back to 0 if it is missing.
    if (prefs.contains("pos_${key}_x")) moveTo(prefs.getFloat("pos_${key}_x", 0f) * parentView.width,
      prefs.getFloat("pos_${key}_y", 0f) * parentView.height)
  }
  /**
   * Posting the call lets restore run after layout, when left, top and the parent's size are set.
   */
  override fun onSizeChanged(w: Int, hgt: Int, ow: Int, oh: Int) { super.onSizeChanged(w, hgt, ow, oh); post { restore() } }
}
