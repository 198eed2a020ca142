/*
 * Renders one stored parse result, with its view model, as a lazy list item.
 */
package com.telvonex.app.tools.video

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.telvonex.app.core.ParseResult

internal class ResultCardItem(private val res: ParseResult, private val vm: VideoViewModel) {
    /**
     * The item scope argument is unused, so ResultCard gets only the two stored values.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) { ResultCard(res, vm) }
}
