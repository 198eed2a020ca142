/*
 * Carries the short link and the service that produced it.
 */
package com.telvonex.app.tools.shorturl

data class ShortenResult(val shortUrl: String, val service: ServiceId)
