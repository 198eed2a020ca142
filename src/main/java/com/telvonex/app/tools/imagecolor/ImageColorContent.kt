/*
 * Holds prebuilt composable lambdas as shared single instances. One renders ImageColorScreen for a
 * given ToolContext. The other two are LazyItemScope list items in muted text: one for an image
 * with no extractable theme color, and one prompting the user to pick an image.
 */
package com.telvonex.app.tools.imagecolor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.telvonex.app.tools.ToolContext

internal object ImageColorContent {
    val screenContent: @Composable (ToolContext) -> Unit = { ctx ->
        ImageColorScreen(ctx)
    }
    val noThemeColorHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "这张图取不到主题色，换一张色彩丰富的图试试。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    val pickImageHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "选一张图，这里会列出它的主色、活力色和柔和色，点色块复制色值。",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
