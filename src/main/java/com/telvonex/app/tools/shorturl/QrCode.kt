/*
 * Renders text as a QR code bitmap: ZXing encodes it into a bit matrix with UTF-8, a one-module
 * margin and medium error correction, and then each module becomes an opaque black or white ARGB
 * pixel.
 */
package com.telvonex.app.tools.shorturl

import android.graphics.Bitmap

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCode {

    fun create(text: String, size: Int = 640): Bitmap {

        val hints = mapOf(
            EncodeHintType.CHARACTER_SET to "UTF-8",
            EncodeHintType.MARGIN to 1,
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
        )

        // Throws ZXing's WriterException if encoding fails, e.g. text too long for a QR code.
        val matrix = QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            size,
            size,
            hints
        )

        // The matrix may be larger than the requested size
        val width = matrix.width
        val height = matrix.height
        // Holds one int per module in row-major order, with stride equal to width, as createBitmap
        // expects.
        val pixels = IntArray(width * height)

        for (y in 0 until height) {
            val offset = y * width
            for (x in 0 until width) {
                pixels[offset + x] =
                    if (matrix.get(x, y)) 0xFF000000.toInt()
                    else 0xFFFFFFFF.toInt()
            }
        }

        return Bitmap.createBitmap(
            pixels,
            width,
            height,
            Bitmap.Config.ARGB_8888
        )
    }
}
