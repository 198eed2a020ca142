/*
 * Walks the ContextWrapper chain through baseContext until an Activity appears. Reaching a
 * non-wrapper context ends the walk with null.
 */
package com.telvonex.app.core.util

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** 沿 ContextWrapper 链向上查找宿主 Activity；找不到返回 null。 */
fun Context.findActivity(): Activity? {
    var ctx = this
    while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
    }
    return null
}
