/*
 * The main screen's palette (IconView's default tint, ChatPage's background, MainActivity).
 */
package com.zalvoza.app

object C {
    const val PRIMARY = 0xFF2F6FEB.toInt()
    const val BG = 0xFFF4F5F8.toInt()
    const val CARD = 0xFFFFFFFF.toInt()
    const val INK = 0xFF1B1F24.toInt()
    const val SUB = 0xFF6A717C.toInt()
    const val ON = 0xFF1E9E5A.toInt()
    const val DANGER = 0xFFD64541.toInt()
}
