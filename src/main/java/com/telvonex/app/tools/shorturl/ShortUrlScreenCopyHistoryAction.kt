/*
 * Copies a history entry's short URL and shows a success or failure toast, with the same messages
 * and logic as the result card's copy action.
 */
package com.telvonex.app.tools.shorturl

import android.content.Context
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.CoroutineScope

internal class ShortUrlScreenCopyHistoryAction(
    private val context: Context,
    private val entry: HistoryItem,
    private val scope: CoroutineScope,
    private val toolContext: ToolContext,
) : () -> Unit {
    override fun invoke(): Unit = toast(scope, toolContext, if (Actions.copy(context, entry.shortUrl)) "已复制短链接" else "复制失败")
}
