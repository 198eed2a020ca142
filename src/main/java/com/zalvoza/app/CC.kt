/*
 * The chat palette (ChatPage, CallScreen): warm paper tones around the brand colour 0xC96442, dark ink for
 * text, green for success and red for failures, so text stays readable and states stay apart.
 */
package com.zalvoza.app

object CC {
    const val BG = 0xFFFAF6F0.toInt()
    const val CARD = 0xFFFFFFFF.toInt()
    const val INK = 0xFF1F1B17.toInt()
    const val SUB = 0xFF6F665D.toInt()
    const val META = 0xFF8A7F74.toInt()
    const val HINT = 0xFFA89D91.toInt()
    const val ICON = 0xFF4A4038.toInt()
    const val TOOL = 0xFF6F665D.toInt()
    const val LINE = 0xFFECE3D8.toInt()
    const val BORDER_WARM = 0xFFE6D9CA.toInt()
    const val SAND = 0xFFF1E7DA.toInt()
    const val CHIP = 0xFFF5EEE5.toInt()
    const val FIELD = 0xFFF4EEE6.toInt()
    const val HEAD_BTN = 0xFFF1E9DF.toInt()
    const val AVATAR_BG = 0xFFEADCCB.toInt()
    const val AVATAR_FG = 0xFF7A5A3A.toInt()
    const val BRAND = 0xFFC96442.toInt()
    const val SEND = 0xFFC96442.toInt()
    const val ON_BRAND = 0xFFFFFFFF.toInt()
    const val BUBBLE = 0xFFF7E4D9.toInt()
    const val RING = 0xFFE8C5B2.toInt()
    const val TICK = 0xFF1E9E5A.toInt()
    const val OK = 0xFF1E9E5A.toInt()
    const val BAD = 0xFFD64541.toInt()
    const val DARK = 0xFF2B2622.toInt()
    const val SHADOW = 0xFF8A6A50.toInt()
}
