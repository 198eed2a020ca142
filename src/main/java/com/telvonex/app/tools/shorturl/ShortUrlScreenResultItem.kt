/*
 * Presents a shortening result as a ResultCard item and binds its copy, share, open and QR actions
 * to the result's short URL.
 */
package com.telvonex.app.tools.shorturl

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.CoroutineScope

internal class ShortUrlScreenResultItem(
    private val result: UiResult,
    private val context: Context,
    private val scope: CoroutineScope,
    private val toolContext: ToolContext,
    private val showQr: MutableState<Boolean>,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        ResultCard(
            result = result,
            onCopy = { toast(scope, toolContext, if (Actions.copy(context, result.shortUrl)) "已复制短链接" else "复制失败") },
            onShare = { Actions.share(context, result.shortUrl) },
            onOpen = { if (!Actions.openInBrowser(context, result.shortUrl)) toast(scope, toolContext, "没有可用的浏览器") },
            onQr = { showQr.value = true },
        )
    }
}
