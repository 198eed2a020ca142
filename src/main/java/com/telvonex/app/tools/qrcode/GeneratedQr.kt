/*
 * Pairs a generated QR bitmap with its source text and byte length.
 */
package com.telvonex.app.tools.qrcode

import android.graphics.Bitmap

internal class GeneratedQr(val content: String, val bitmap: Bitmap, val byteLength: Int)
