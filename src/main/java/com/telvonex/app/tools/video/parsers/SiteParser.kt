/*
 * Contract for per-site parsers: name labels the result, matches selects a parser by URL, and
 * parse suspends while fetching.
 */
package com.telvonex.app.tools.video.parsers

import com.telvonex.app.core.ParseResult

interface SiteParser {
    val name: String
    fun matches(url: String): Boolean
    suspend fun parse(url: String): ParseResult
}
