/*
 * Keeps a floating button inside its parent by storing a docked side and a vertical fraction
 * rather than raw coordinates, so the spot can be recomputed whenever the parent resizes. While
 * dragging, touch events move the view directly. snapToEdge then turns the final position back
 * into side and fraction and saves them to shared preferences, which init reads on the next
 * instance. Positioning needs a sized parent, so it is retried after attach and on every parent
 * size change. A posted runnable dims the ball after each interaction and is cancelled when the
 * ball is touched, hidden or detached.
 */
package com.zalvoza.app.browser

import android.content.Context
import android.graphics.Canvas
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewOutlineProvider
import kotlin.math.hypot
import kotlin.math.max

/**
 * The collapsed floating ball.
 *
 * A draggable circle with a white play glyph and a red count badge. It snaps
 * to whichever screen edge it is nearest (`snapRight` / left).
 * It is self-contained: it positions itself inside its parent view and owns
 * its own touch / drag / snap logic and click callback.
 */
class FloatingBall(ctx: Context) : View(ctx) {

    /** Size of the square view box around the ball. */
    val sizePx: Int

    /** Painted ball diameter (smaller than [sizePx]). */
    private val ballPx: Float

    /** Resource count; the red badge shows only when > 0. */
    var count: Int = 0
        set(v) { field = v; contentDescription = "发现 $v 个资源"; invalidate() }

    /** Tap (not drag) → expand the panel. */
    var onClick: (() -> Unit)? = null

    /**
     * snapRight and yFrac are the saved position; applyPosition derives x and y from them, and
     * only snapToEdge writes them back.
     */
    private var snapRight: Boolean   // which edge we're docked to
    private var yFrac: Float         // vertical position as a 0..1 fraction

    // ---- drag state ----
    private var dragging = false
    /**
     * The drag delta uses raw screen coordinates, because view-relative ones shift as the view
     * itself moves.
     */
    private var downRawX = 0f; private var downRawY = 0f
    private var startX = 0f; private var startY = 0f
    private val slop: Int
    /**
     * Holds "ball_right" and "ball_y", read in init and written in snapToEdge.
     */
    private val prefs = ctx.getSharedPreferences("sniff_ui", Context.MODE_PRIVATE)

    // ---- painting ----
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.PRIMARY }
    private val glyph = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.WHITE }
    private val badgeFill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.RED }
    private val badgeRing = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Ui.WHITE }
    private val badgeText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Ui.WHITE; typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        textSize = dp(ctx, 10).toFloat()
    }
    private val path = Path()
    /**
     * Dims but does not hide the ball; scheduleIdle posts it 2500 ms after the last interaction.
     */
    private val idleFade = Runnable { animate().alpha(0.72f).setDuration(300).start() }

    init {
        sizePx = dp(ctx, 60)       // logical view BOX: bigger for a generous touch target
        ballPx = dp(ctx, 48).toFloat()   // painted CIRCLE
        // With nothing saved, the ball docks right at 0.78 of the usable height.
        snapRight = prefs.getBoolean("ball_right", true)
        yFrac = prefs.getFloat("ball_y", 0.78f) // start near the bottom edge
        slop = ViewConfiguration.get(ctx).scaledTouchSlop

        // Starts hidden until showBall(true).
        visibility = GONE
        isClickable = true
        // subtle drop shadow (elevation) for depth
        elevation = dp(ctx, 6).toFloat()
        // Outline = the ball circle, so the shadow follows it (not the 60dp box).
        val inset = (sizePx - ballPx) / 2f
        // The shadow outline is inset by half the size difference: for a box of 60 and ball of 48,
        // the oval spans 6 to 54.
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setOval(inset.toInt(), inset.toInt(),
                    (sizePx - inset).toInt(), (sizePx - inset).toInt())
                outline.alpha = 1f
            }
        }
    }

    /** Show/hide; re-applies the saved position when shown. */
    fun showBall(show: Boolean) {
        if (show) {
            // A repeated show is a no-op, so the pop-in does not restart.
            if (visibility == VISIBLE) return
            visibility = VISIBLE
            applyPosition(animated = false)
            alpha = 0f; scaleX = 0.6f; scaleY = 0.6f
            animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(180).start()
            scheduleIdle()
        } else {
            // Cancels the running animation and the pending fade so neither acts on the hidden
            // view.
            animate().cancel(); removeCallbacks(idleFade)
            visibility = GONE
        }
    }

    /** A tiny scale pop when the resource count increments. */
    fun pulse() {
        // Stops any fade in progress and restores full opacity before the scale pop; the end
        // action scales back to 1.
        animate().cancel(); alpha = 1f
        animate().scaleX(1.15f).scaleY(1.15f).setDuration(120).withEndAction {
            animate().scaleX(1f).scaleY(1f).setDuration(120).start()
        }.start()
        scheduleIdle()
    }

    /**
     * Removing first keeps a single pending fade, so each interaction restarts the 2500 ms wait.
     */
    private fun scheduleIdle() { removeCallbacks(idleFade); postDelayed(idleFade, 2500) }

    // ---- geometry ------------------------------------------------------
    private fun maxX(p: View) = max(0, p.width - sizePx).toFloat()
    private fun maxY(p: View) = max(0, p.height - sizePx).toFloat()

    private fun applyPosition(animated: Boolean) {
        val p = parent as? View ?: return
        // Before the parent has a size there is nothing to place against; the post in
        // onAttachedToWindow and the layout listener retry.
        if (p.width == 0 || p.height == 0) return
        val tx = if (snapRight) maxX(p) else 0f
        // With maxY 820 and yFrac 0.78, ty is 639.6.
        val ty = (yFrac * maxY(p)).coerceIn(0f, maxY(p))
        if (animated) animate().x(tx).y(ty).setDuration(180).start() else { x = tx; y = ty }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        (parent as? View)?.addOnLayoutChangeListener(parentLayoutListener)
        post { applyPosition(false) }
    }

    override fun onDetachedFromWindow() {
        (parent as? View)?.removeOnLayoutChangeListener(parentLayoutListener)
        removeCallbacks(idleFade)
        super.onDetachedFromWindow()
    }

    /**
     * Reacts only to size changes, such as rotation, and never mid-drag, so it does not yank the
     * ball from under the finger.
     */
    private val parentLayoutListener = View.OnLayoutChangeListener { v, l, t, r, b, oldL, oldT, oldR, oldB ->
        if ((r - l != oldR - oldL || b - t != oldB - oldT) && !dragging) applyPosition(false)
    }

    // ---- touch / drag / snap ------------------------------------------
    override fun onTouchEvent(e: MotionEvent): Boolean {
        val p = parent as? View ?: return false
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A touch cancels the dim and shows the ball fully opaque.
                removeCallbacks(idleFade); animate().cancel(); alpha = 1f
                downRawX = e.rawX; downRawY = e.rawY
                startX = x; startY = y
                dragging = false
                // Keeps the parent from intercepting the following move events, for example to
                // scroll.
                parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downRawX; val dy = e.rawY - downRawY
                // Movement within the touch slop counts as a tap, not a drag.
                if (!dragging && hypot(dx, dy) > slop) {
                    dragging = true
                    animate().scaleX(1.1f).scaleY(1.1f).setDuration(100).start()
                }
                if (dragging) {
                    x = (startX + dx).coerceIn(0f, maxX(p))
                    y = (startY + dy).coerceIn(0f, maxY(p))
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A drag ends by snapping, and a non-drag UP is a click; a CANCEL without drag
                // only reschedules the fade.
                if (dragging) { dragging = false; snapToEdge(p) }
                else if (e.actionMasked == MotionEvent.ACTION_UP) performClick()
                scheduleIdle()
                return true
            }
        }
        return super.onTouchEvent(e)
    }

    /**
     * Calls super for accessibility event handling, then the callback.
     */
    override fun performClick(): Boolean { super.performClick(); onClick?.invoke(); return true }

    /** Animate to the nearer left/right edge and persist that choice. */
    private fun snapToEdge(p: View) {
        // Compares the ball's centre with the parent's: width 1080, sizePx 180, x 500 gives 590 >
        // 540, so it docks right.
        snapRight = (x + sizePx / 2f) > (p.width / 2f)
        val range = maxY(p)
        // y 410 over range 820 saves 0.5; a zero range saves 0.
        yFrac = if (range > 0) ((y) / range).coerceIn(0f, 1f) else 0f
        prefs.edit().putBoolean("ball_right", snapRight).putFloat("ball_y", yFrac).apply()
        // Only x is animated; y stays where it was dropped, matching the saved fraction.
        animate().scaleX(1f).scaleY(1f).x(if (snapRight) maxX(p) else 0f).setDuration(180).start()
    }

    // ---- draw ----------------------------------------------------------
    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f
        // The painted circle is smaller than the logical [sizePx] view box,
        // which stays larger as the touch target.
        val r = ballPx / 2f
        // base disc
        canvas.drawCircle(cx, cy, r, fill)
        // white play glyph: filled triangle pointing right, centered
        val t = r * 0.5f    // half-size of the glyph
        path.reset()
        // The left edge sits at 0.55t left of centre and the tip 0.95t right: with r 24 and t 12,
        // they are at cx−6.6 and cx+11.4.
        path.moveTo(cx - t * 0.55f, cy - t)
        path.lineTo(cx - t * 0.55f, cy + t)
        path.lineTo(cx + t * 0.95f, cy)
        path.close()
        canvas.drawPath(path, glyph)
        // red count badge at top-right
        if (count > 0) {
            val br = dp(context, 9).toFloat()
            val bx = cx + r * 0.72f; val by = cy - r * 0.72f
            // The larger white circle is drawn first so a white ring shows around the red fill.
            canvas.drawCircle(bx, by, br + dp(context, 3) / 2f, badgeRing)
            canvas.drawCircle(bx, by, br, badgeFill)
            // Counts above 9 show "9+", so 12 reads "9+".
            val label = if (count > 9) "9+" else count.toString()
            val fm = badgeText.fontMetrics
            // ascent is negative, so subtracting half of ascent plus descent centres the glyphs
            // vertically on by.
            canvas.drawText(label, bx, by - (fm.ascent + fm.descent) / 2f, badgeText)
        }
    }
}
