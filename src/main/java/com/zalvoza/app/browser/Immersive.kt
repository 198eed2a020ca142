/*
 * Switches the window between an edge-to-edge immersive layout and the normal layout. It first
 * sets the display cutout mode, then hides or shows the system bars, using the insets controller
 * on API 30 and later and the legacy visibility flags below that.
 */
package com.zalvoza.app.browser

import android.app.Activity
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

/**
 * Full-screen ("immersive") chrome: hides the status bar, navigation bar and any
 * cutout band so content lays out edge-to-edge instead of shrinking into the
 * notch / under the system bars.
 */
fun Activity.setImmersiveChrome(on: Boolean) {
    // SHORT_EDGES extends into the cutout band; DEFAULT when leaving.
    val wantMode = if (on)
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
    else
        WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
    // Window attributes are reassigned only when the mode actually changes, so repeated calls with
    // the same value leave them untouched.
    if (window.attributes.layoutInDisplayCutoutMode != wantMode) {
        window.attributes = window.attributes.also { it.layoutInDisplayCutoutMode = wantMode }
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Passing false while immersive lets content lay out behind the bars instead of being
        // inset by them.
        window.setDecorFitsSystemWindows(!on)
        window.insetsController?.let { c ->
            if (on) {
                c.hide(WindowInsets.Type.systemBars())
                // A swipe from the edge shows the bars temporarily, and they then hide again on
                // their own.
                c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            } else {
                c.show(WindowInsets.Type.systemBars())
            }
        }
    } else {
        // Before API 30: legacy immersive-sticky flag set.
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = if (on)
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
        else 0
    }
}
