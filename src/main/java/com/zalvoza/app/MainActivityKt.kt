/*
 * Declares one Boolean compile-time constant, fixed at true: whether MainActivity turns to landscape while the
 * chat page's video is full screen (MainActivity.videoFull).
 */
package com.zalvoza.app

internal const val VIDEO_FULL_LANDSCAPE = true
