/*
 * Declares one file-private Boolean compile-time constant, fixed at true.
 */
package com.zalvoza.app

private const val VIDEO_FULL_LANDSCAPE = true
