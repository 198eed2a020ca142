/*
 * Shows the given message inside an ErrorCard as one lazy list item.
 */
package com.telvonex.app.tools.shorturl

import androidx.compose.runtime.Composable

internal class ShortUrlScreenErrorItem(
    private val message: String,
) {
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        ErrorCard(message)
    }
}
