/*
 * The video call's quality tiers: a name, the long edge of the sent frames in px (0 = the camera's native
 * size), the frame-rate cap (0 = none) and the JPEG quality; native marks the extreme tier that asks first.
 * The chosen tier is kept in pref "video_tier".
 */
package com.zalvoza.app

object VideoTiers {
    class Tier(val name: String, val edge: Int, val fps: Int, val quality: Int, val native: Boolean = false)

    val ALL = listOf(
        Tier("流畅 480p", 640, 15, 60),
        Tier("标清 720p", 1280, 20, 75),
        Tier("高清 1080p", 1920, 25, 85),
        Tier("极致 原生", 0, 0, 100, native = true),
    )

    fun of(i: Int): Tier = ALL[i.coerceIn(0, ALL.size - 1)]
    fun saved(): Int = Link.prefs.getInt("video_tier", 1).coerceIn(0, ALL.size - 1)
    fun save(i: Int) { Link.prefs.edit().putInt("video_tier", i).apply() }
}
