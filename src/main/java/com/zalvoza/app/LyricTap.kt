/*
 * Relays lyric lines to the two-string callback that outside code installs in sink.
 */
package com.zalvoza.app

/** 歌词行转发：外部设置 sink 后即可接收。 */
object LyricTap {
    const val FLAG_TICKER_LYRIC = 0x03000000
    /** 接收回调，两个参数均为字符串。 */
    @Volatile var sink: ((String, String) -> Unit)? = null
}
