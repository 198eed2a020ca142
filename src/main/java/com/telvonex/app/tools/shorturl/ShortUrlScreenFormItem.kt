/*
 * Supplies the input form as a lazy list item and wires its paste and shorten callbacks to the
 * clipboard, the view model and focus.
 */
package com.telvonex.app.tools.shorturl

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.focus.FocusManager
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.CoroutineScope

internal class ShortUrlScreenFormItem(
    private val viewModel: ShortUrlViewModel,
    private val context: Context,
    private val scope: CoroutineScope,
    private val toolContext: ToolContext,
    private val focusManager: FocusManager,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        FormSection(
            vm = viewModel,
            onPaste = {
                val clip = Actions.paste(context)
                if (clip.isNullOrBlank()) toast(scope, toolContext, "剪贴板里没有内容") else viewModel.input = UrlUtils.extractUrl(clip) ?: clip.trim()
            },
            onGenerate = {
                focusManager.clearFocus()
                viewModel.shorten()
            },
        )
    }
}
