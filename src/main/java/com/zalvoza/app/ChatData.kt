/*
 * The chat's sticker pack and emoji groups (ChatPage's panel): a sticker is an emoji with a caption on a
 * two-colour gradient (ChatHub sends e, c and the colours).
 */
package com.zalvoza.app

object ChatData {
    val STICKERS: List<Sticker> = listOf(
        Sticker("😂", "笑死", "#fff3c4", "#ffd37a"),
        Sticker("👍", "好的", "#e3f6e8", "#9fd9b0"),
        Sticker("❤️", "爱你", "#ffe1e1", "#ff9f9f"),
        Sticker("🎉", "恭喜", "#f3e5ff", "#c9a2f2"),
        Sticker("😴", "困了", "#e4eefc", "#a9c5ef"),
        Sticker("🙏", "拜托", "#fff0e0", "#f5c08a"),
    )

    val EMOJI_GROUPS: List<Pair<String, List<String>>> = listOf(
        "笑脸" to listOf("😀", "😁", "😂", "🤣", "😊", "😍", "😘", "😎", "🤔", "😅", "😭", "😡", "😱", "😴"),
        "手势" to listOf("👍", "👎", "👏", "🙏", "👌", "✌️", "🤝", "💪", "👋", "🤞", "✋", "👉", "👈", "🙌"),
    )
}
