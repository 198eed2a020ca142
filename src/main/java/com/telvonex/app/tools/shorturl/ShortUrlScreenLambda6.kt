/*
 * Packages the screen's view model, current result, Android context, coroutine scope, tool
 * context, focus manager and two boolean states into a function object that fills a LazyListScope.
 */
package com.telvonex.app.tools.shorturl

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.telvonex.app.tools.ToolContext
import kotlinx.coroutines.CoroutineScope

internal class ShortUrlScreenLambda6(
    private val model: ShortUrlViewModel,
    private val result: UiResult,
    private val context: Context,
    private val scope: CoroutineScope,
    private val toolContext: ToolContext,
    private val focusManager: FocusManager,
    private val state: MutableState<Boolean>,
    private val secondState: MutableState<Boolean>,
) : kotlin.jvm.functions.Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
    /**
     * Passes the captured values on unchanged and in constructor order, with the receiving list
     * scope last.
     */
    override fun invoke(p1: androidx.compose.foundation.lazy.LazyListScope): kotlin.Unit = shortUrlListContent(model, result, context, scope, toolContext, focusManager, state, secondState, p1)
}
