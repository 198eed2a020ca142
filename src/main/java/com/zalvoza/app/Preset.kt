/*
 * Groups a preset's label, numeric limits, lossless and beta flags, and description.
 */
package com.zalvoza.app

data class Preset(
    val label: String, val bpp: Double,
    val maxBps: Int, val minBps: Int, val maxLong: Int,
    val lossless: Boolean = false, val beta: Boolean = false, val desc: String = ""
)
