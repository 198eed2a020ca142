/*
 * Packs everything the gradient screen's list needs into one object that acts as a LazyListScope
 * lambda, so it can be passed as list content; when the list runs it, invoke hands the stops,
 * brush, states, coroutine scope, contexts and title on to invokeLazyListContent.
 */
package com.telvonex.app.tools.gradient

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.IntSize
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.gradient.logic.Gradient
import kotlinx.coroutines.CoroutineScope

internal class ScreenLambda6(
    private val sorted: List<Gradient.Stop>,
    private val brush: Brush,
    private val previewSizeState: MutableState<IntSize>,
    private val angleState: MutableState<Float>,
    private val stopsState: MutableState<List<Gradient.Stop>>,
    private val scope: CoroutineScope,
    private val toolContext: ToolContext,
    private val context: Context,
    private val title: String,
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyScope: LazyListScope) {
        // Arguments go across in the order invokeLazyListContent takes them, with the list scope
        // last.
        invokeLazyListContent(sorted, brush, previewSizeState, angleState, stopsState, scope, toolContext, context, title, lazyScope)
    }
}
