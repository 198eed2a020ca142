/*
 * Drives view entrance and press animations using only alpha, translation and scale through each
 * view's property animator, so no effect triggers layout. Each entrance helper cancels the running
 * animation, snaps the view to a hidden start pose, then animates back to identity. motionStagger
 * fans motionEnter across children with growing delays. Press feedback goes through motionPress to
 * Glass, which picks a Jelly preset per PressKind. applyPressFallback walks a view tree, records
 * each eligible view in a weak set and installs a touch listener, so later walks skip views
 * already recorded.
 */
package com.zalvoza.app

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.webkit.WebView
import android.widget.EditText
import java.util.Collections
import java.util.WeakHashMap

/* =====================================================================
 * Motion — the "light" layer. Pure transform/alpha animations, bounded
 * staggers, and an app-wide press-feedback sweep. Nothing here relayouts:
 * every effect is transform + alpha.
 * ===================================================================== */

// Presets.
//  • ENTER  — DecelerateInterpolator (exponential ease-out): content
//    arrives and SETTLES. Never overshoots/bounces.
//  • POP    — a tiny spring overshoot for deliberate acts the user
//    should feel landing.
private val MOTION_EASE = DecelerateInterpolator(1.8f)
/**
 * With a tension of 2.1, motionPop carries scale slightly past 1 before it settles.
 */
private val MOTION_SPRING = OvershootInterpolator(2.1f)

/**
 * Converts dp to pixels with the display density; at density 2.5, 16dp gives 40px.
 */
private fun View.dpF(v: Float) = v * resources.displayMetrics.density

/** Staggered entrance: fade + small rise + scale-in, delayed by [index].
 *  Caps the delay so a long list never takes forever to appear. */
fun View.motionEnter(index: Int = 0, dyDp: Float = 16f) {
    // Cancelling first keeps a previous run from fighting the new start pose when the view enters
    // again.
    animate().cancel()
    alpha = 0f
    translationY = dpF(dyDp)
    scaleX = 0.98f
    scaleY = 0.98f
    // The index is clamped to 0..14, so index 3 waits 135ms and any index past 14 waits the full
    // 630ms; negative indices start at once.
    val delay = (45L * index.coerceIn(0, 14)) // total stagger ≤ 630ms
    animate()
        .alpha(1f)
        .translationY(0f)
        .scaleX(1f)
        .scaleY(1f)
        .setStartDelay(delay)
        .setDuration(420)
        .setInterpolator(MOTION_EASE)
        .start()
}

/** Stagger every immediate child (rows/cards) down their container. */
fun ViewGroup.motionStagger(max: Int = 16) {
    // Only the children present now are animated; views added later get nothing.
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        // Children at or past max get no entrance. Their pending animation is cancelled, and they
        // keep whatever alpha and transforms they already have.
        if (i < max) child.motionEnter(i) else child.animate().cancel()
    }
}

/** Page/overlay open: a quick fade + slide in from the right with a light
 *  scale that settles to identity. The end action pins the final state. */
fun View.motionPageIn() {
    animate().cancel()
    alpha = 0f
    translationX = dpF(18f)
    scaleX = 0.985f
    scaleY = 0.985f
    // The 1.1 overshoot carries translationX slightly past zero and scale past 1 before settling.
    animate()
        .alpha(1f)
        .translationX(0f)
        .scaleX(1f)
        .scaleY(1f)
        .setDuration(340)
        .setInterpolator(OvershootInterpolator(1.1f))
        .withEndAction { alpha = 1f; translationX = 0f; scaleX = 1f; scaleY = 1f }
        .start()
}

/** A deliberate act landing: subtle scale pop, fades to rest.
 *  Cheap, no geometry. */
fun View.motionPop() {
    animate().cancel()
    // The spring starts from this pose every time, because the animation in flight was cancelled
    // just above.
    scaleX = 0.9f; scaleY = 0.9f; alpha = 0f
    animate().scaleX(1f).scaleY(1f).alpha(1f)
        .setDuration(260)
        .setInterpolator(MOTION_SPRING)
        .start()
}

/* =====================================================================
 * PRESS FEEDBACK — "jelly" press language. Every tappable thing glazes
 * to the glass sheen then SQUASHES like gelatin under a finger and
 * springs back on release, with little per-element character.
 *
 * Each view carries a [PressKind]; the kind picks its Glass.Jelly preset.
 * ===================================================================== */

private val JELLY = mapOf<PressKind, Glass.Jelly>(
    PressKind.PRIMARY to Glass.Jelly(0.93f, 0.86f, 0.38f, 0.32f),
    PressKind.ICON   to Glass.Jelly(0.84f, 0.80f, 0.35f, 0.30f, 600f),
    PressKind.CHIP   to Glass.Jelly(0.96f, 0.82f, 0.40f, 0.30f),
    PressKind.ROW    to Glass.Jelly(0.985f, 0.975f, 0.70f, 0.65f, 700f),
    PressKind.DANGER to Glass.Jelly(0.95f, 0.93f, 0.95f, 0.95f, 900f),
    PressKind.STD    to Glass.STD,
)

/** Glaze on, then squash/spring per the jelly [kind]. Touch handlers call
 *  this with down=true on ACTION_DOWN and down=false on UP/CANCEL. */
fun View.motionPress(kind: PressKind, down: Boolean) {
    // The glaze layers on its own; Glass.press owns the jelly squash.
    if (down) Glass.glaze(this)
    // getValue throws if kind has no entry in JELLY. On release only press runs, with no glaze
    // call.
    Glass.press(this, JELLY.getValue(kind), down)
}

/* ---- Global adaptive fallback ----------------------------------------
 * Any plain clickable view WITHOUT a press handler still gets the base
 * glaze + press. Views with explicit handlers are marked so this
 * backstop never double-fires on them. */

/** Views that already own press feedback — the fallback leaves them alone.
 *  WeakHashMap: entries disappear once the view is GC'd, no leak. Set so
 *  markPressHandled is O(1) instead of linear-scanning every marked view. */
private val pressHandled: MutableSet<View> =
    Collections.newSetFromMap(WeakHashMap<View, Boolean>())

/** Call from any explicit press handler to opt this view out of the global
 *  fallback. */
fun View.markPressHandled() { pressHandled.add(this) }
/**
 * True only for views recorded by markPressHandled, either from an explicit handler or from the
 * fallback below.
 */
fun View.hasPressFeedback() = pressHandled.contains(this)

/** Recursively give every unmarked clickable view the base glaze. */
fun View.applyPressFallback(kind: PressKind = PressKind.STD) {
    // All conditions must hold. A clickable view with no click listener, or one already marked, is
    // skipped, but its children are still visited below.
    if (isClickable && hasOnClickListeners() && !hasPressFeedback() &&
        // Leave native EditText and WebView alone.
        this !is EditText && this !is WebView) {
        // Marking before the listener is installed means a second walk over the same tree leaves
        // this view and its listener alone.
        markPressHandled()
        Glass.glaze(this)
        // ACTION_DOWN=0, UP=1, CANCEL=3.
        // Returns false so the click itself still fires.
        setOnTouchListener { v, ev ->
            when (ev.actionMasked) {
                // ACTION_MOVE and other actions fall through with no effect, so the squash holds
                // until UP or CANCEL.
                MotionEvent.ACTION_DOWN -> v.motionPress(kind, true)
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> v.motionPress(kind, false)
            }
            false
        }
    }
    if (this is ViewGroup) {
        // The walk descends whether or not the parent matched, so clickable children inside a
        // clickable container also get the same kind.
        for (i in 0 until childCount) getChildAt(i).applyPressFallback(kind)
    }
}
