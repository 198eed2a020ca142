/*
 * One shortening result with its service and timestamp, kept as history.
 */
package com.telvonex.app.tools.shorturl

data class HistoryItem(
    val longUrl: String,
    val shortUrl: String,
    val service: String,
    val time: Long
)
