/*
 * Holds one parse outcome. The videos, audios and images views filter options again on every
 * access, keep the original order, and are never cached.
 */
package com.telvonex.app.core

data class ParseResult(
    val platform: String,       // 平台名
    val title: String,
    val author: String,
    val cover: String?,         // 封面直链
    val durationSec: Long,
    val pageUrl: String,        // 页面地址
    val options: List<Option>,
    val notice: String = "",    // 软提示
    val workId: String = ""     // 作品 ID
) {
    val videos get() = options.filter { it.kind == Kind.VIDEO }
    val audios get() = options.filter { it.kind == Kind.AUDIO }
    val images get() = options.filter { it.kind == Kind.IMAGE }
}
