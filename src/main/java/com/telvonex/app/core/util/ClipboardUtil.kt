/*
 * Wraps the system clipboard for plain text. Reading takes the first clip item as text, and
 * writing replaces the primary clip. A missing ClipboardManager or a SecurityException becomes
 * null or false instead of an exception.
 */
package com.telvonex.app.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

object ClipboardUtil {
    /** 读取剪贴板文本；无文本 / 被拒绝 / 非文本返回 null。 */
    fun readText(context: Context): String? {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return null
        return try {
            val clip = cm.primaryClip ?: return null
            if (clip.itemCount == 0) return null
            // Only the first item counts. Whitespace-only text becomes null, so callers see it as
            // an empty clipboard.
            clip.getItemAt(0).coerceToText(context)?.toString()?.takeIf { it.isNotBlank() }
        } catch (_: SecurityException) {
            null
        }
    }

    /** 写入剪贴板；失败返回 false。 */
    fun copyText(context: Context, text: String): Boolean {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return false
        return try {
            cm.setPrimaryClip(ClipData.newPlainText("瞬流", text))
            true
        } catch (_: SecurityException) {
            false
        }
    }
}
