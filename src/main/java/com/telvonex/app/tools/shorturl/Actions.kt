/*
 * The short-link tool's clipboard, share and browser actions, as the view model and the screen's item
 * helpers call them; they hand on to the app's ClipboardUtil and IntentUtil.
 */
package com.telvonex.app.tools.shorturl

import android.content.Context
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.core.util.IntentUtil

object Actions {
    fun copy(context: Context, text: String): Boolean = ClipboardUtil.copyText(context, text)

    fun paste(context: Context): String? = ClipboardUtil.readText(context)

    fun share(context: Context, text: String): Boolean = IntentUtil.shareText(context, text, "分享短链接")

    fun openInBrowser(context: Context, url: String): Boolean = IntentUtil.openWebLink(context, url)
}
