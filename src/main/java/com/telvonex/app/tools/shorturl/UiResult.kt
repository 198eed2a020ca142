/*
 * Holds one shortened link with its source and copy state for display.
 */
package com.telvonex.app.tools.shorturl

data class UiResult(
    val longUrl: String,
    val shortUrl: String,
    val serviceLabel: String,
    val fromHistory: Boolean,
    val autoCopied: Boolean,
)
