/*
 * The remote-control injector of screen mirroring: an accessibility service the user turns on in the
 * system settings (「屏幕控制」). While it is connected, ScreenSource hands it the viewer's type-22 packets:
 * {"t":"tap","x","y"} or {"t":"swipe","x","y","x2","y2","ms"}, coordinates as fractions (0..1) of the
 * mirrored picture, which covers the whole screen. Each one becomes a gesture through dispatchGesture.
 */
package com.zalvoza.app

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.content.Context
import android.graphics.Path
import android.hardware.display.DisplayManager
import android.util.DisplayMetrics
import android.view.Display
import android.view.accessibility.AccessibilityEvent
import org.json.JSONObject

class InputService : AccessibilityService() {
    override fun onServiceConnected() { super.onServiceConnected(); instance = this }
    override fun onDestroy() { if (instance === this) instance = null; super.onDestroy() }
    override fun onAccessibilityEvent(e: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    private fun inject(j: JSONObject) {
        // No active window to land in (lock screen, screen off): the viewer is told through onNoFocus.
        if (rootInActiveWindow == null) noFocus?.invoke()
        val m = DisplayMetrics().also {
            (getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY).getRealMetrics(it)
        }
        fun px(k: String, size: Int) = (j.getDouble(k).coerceIn(0.0, 1.0) * (size - 1)).toFloat()
        val path = Path().apply { moveTo(px("x", m.widthPixels), px("y", m.heightPixels)) }
        val swipe = j.optString("t") == "swipe"
        if (swipe) path.lineTo(px("x2", m.widthPixels), px("y2", m.heightPixels))
        val ms = if (swipe) j.optLong("ms", 300).coerceIn(50, 3000) else 50L
        dispatchGesture(GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build(), null, null)
    }

    companion object {
        @Volatile private var instance: InputService? = null
        @Volatile private var noFocus: (() -> Unit)? = null

        fun setOnNoFocus(cb: (() -> Unit)?) { noFocus = cb }

        /** false while the service is not enabled (the caller tells the viewer); a bad packet throws. */
        fun handle(j: JSONObject): Boolean {
            val s = instance ?: return false
            s.inject(j)
            return true
        }

        /** Mirroring ended. Taps and swipes are whole gestures, so no stroke is left open to end here. */
        fun reset() {}
    }
}
