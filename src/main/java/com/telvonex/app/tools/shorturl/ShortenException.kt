/*
 * An error raised by shortening, tagged with a failure category.
 */
package com.telvonex.app.tools.shorturl

/** 生成失败，kind 标明失败类别 */
class ShortenException(message: String, val kind: Kind) : Exception(message) {
    enum class Kind { InvalidInput, Alias, RateLimit, Network, Server }
}
