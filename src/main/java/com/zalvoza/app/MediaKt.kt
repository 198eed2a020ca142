/*
 * Lists the send presets. The first three step bpp, maxBps, minBps and maxLong down together.
 * The last zeroes them, uncaps maxLong, and alone sets lossless, beta and desc.
 */
package com.zalvoza.app

// 发送模式档位。极致档带专属说明。
const val EXTREME_DESC = "该模式为极致模式，对设备性能和网速要求极高，易出现黑屏、卡顿等问题，按需开启！"

private const val LL_QUEUE_MAX = 131072

val PRESETS = listOf(
    Preset("视觉无损（高码率）", bpp = 0.3, maxBps = 100_000_000, minBps = 10_000_000, maxLong = 3200),
    Preset("均衡", bpp = 0.16, maxBps = 50_000_000, minBps = 6_000_000, maxLong = 2400),
    Preset("省流畅", bpp = 0.08, maxBps = 25_000_000, minBps = 4_000_000, maxLong = 1600),
    Preset("极致无损 Beta", bpp = 0.0, maxBps = 0, minBps = 0, maxLong = Int.MAX_VALUE,
        lossless = true, beta = true, desc = EXTREME_DESC)
)
