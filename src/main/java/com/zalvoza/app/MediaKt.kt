/*
 * Lists the send presets. The first three step bpp, minWBits, minNBits and queueMax down together.
 * The last zeroes them, uncaps queueMax, and alone sets extreme, lan and description.
 */
package com.zalvoza.app

// 发送模式档位。极致档带专属说明。
const val EXTREME_DESC = "该模式为极致模式，对设备性能和网速要求极高，易出现黑屏、卡顿等问题，按需开启！"

private const val LL_QUEUE_MAX = 131072

val PRESETS = listOf(
    Preset("视觉无损（高码率）", bpp = 0.3, minWBits = 100_000_000, minNBits = 10_000_000, queueMax = 3200),
    Preset("均衡", bpp = 0.16, minWBits = 50_000_000, minNBits = 6_000_000, queueMax = 2400),
    Preset("省流畅", bpp = 0.08, minWBits = 25_000_000, minNBits = 4_000_000, queueMax = 1600),
    Preset("极致无损 Beta", bpp = 0.0, minWBits = 0, minNBits = 0, queueMax = Int.MAX_VALUE,
        extreme = true, lan = true, description = EXTREME_DESC)
)
