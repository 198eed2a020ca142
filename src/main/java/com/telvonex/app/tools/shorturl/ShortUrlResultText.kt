/*
 * Renders a result's short URL as one bold Text in the theme's titleLarge style, tinted with the
 * given onContainer color.
 */
package com.telvonex.app.tools.shorturl

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

internal class ShortUrlResultText(
    private val result: UiResult,
    private val onContainer: Color,
) {
    @Composable
    fun Content() {
        Text(result.shortUrl, color = onContainer, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
    }
}
