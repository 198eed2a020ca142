/*
 * URL host helpers for parsers.
 */
@file:JvmName("SiteParserKt")

package com.telvonex.app.tools.video.parsers

import android.net.Uri

/**
 * An unparsable URL or a missing host yields an empty string.
 */
internal fun hostOf(url: String): String =
    try { Uri.parse(url).host.orEmpty().lowercase() } catch (_: Exception) { "" }

internal fun hostIs(url: String, vararg domains: String): Boolean {
    val h = hostOf(url)
    // Matches the exact domain or any subdomain, so m.a.com matches a.com but ba.com does not.
    return domains.any { h == it || h.endsWith(".$it") }
}
