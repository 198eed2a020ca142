/*
 * Converts between ZXing's BitMatrix and Android Bitmap in both directions. A matrix becomes a
 * row-major ARGB array and then an ARGB_8888 bitmap. A bitmap is reduced to one luminance byte per
 * pixel and wrapped as a PlanarYUVLuminanceSource for decoding. Both directions index a pixel as y
 * * width + x.
 */
package com.telvonex.app.tools.qrcode.data

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.BitMatrix

/**
 * 把位图矩阵展开为按行排列的 ARGB 像素数组（置位点用前景色，其余用背景色）。
 */
fun BitMatrix.toArgbPixels(
    foregroundColor: Int = Color.BLACK,
    backgroundColor: Int = Color.WHITE,
): IntArray {
    val width = width
    val height = height
    val pixels = IntArray(width * height)
    for (y in 0 until height) {
        val row = y * width
        for (x in 0 until width) {
            // A set module (true) gets the foreground colour; every other cell gets the
            // background, so the output has exactly two colours.
            pixels[row + x] = if (this[x, y]) foregroundColor else backgroundColor
        }
    }
    return pixels
}

/**
 * 把位图矩阵画成指定前景/背景色的 ARGB 位图。
 */
fun BitMatrix.toBitmap(
    foregroundColor: Int = Color.BLACK,
    backgroundColor: Int = Color.WHITE,
): Bitmap = Bitmap
    .createBitmap(toArgbPixels(foregroundColor, backgroundColor), width, height, Bitmap.Config.ARGB_8888)

/**
 * 把位图转换为 ZXing 所需的单色亮度源（PlanarYUV）。
 */
fun Bitmap.toLuminanceSource(): LuminanceSource {
    val w = width
    val h = height
    val luminances = ByteArray(w * h)
    // Only one row buffer is reused for every scanline, so no full-size int copy of the image is
    // made.
    val row = IntArray(w)
    for (y in 0 until h) {
        getPixels(row, 0, w, 0, y, w, 1)
        val base = y * w
        for (x in 0 until w) {
            val argb = row[x]
            val a = argb ushr 24
            val r = (argb shr 16) and 0xFF
            val g = (argb shr 8) and 0xFF
            val b = argb and 0xFF
            // The weights sum to 1024, so shifting by 10 divides by 1024: white (255, 255, 255)
            // gives 261120 shr 10 = 255.
            var lum = (306 * r + 601 * g + 117 * b) shr 10
            // 半透明像素按白色背景混合。
            if (a < 0xFF) lum = (lum * a + 0xFF * (0xFF - a)) / 0xFF
            // A value above 127 is stored as a negative byte (255 becomes -1); ZXing reads
            // luminance bytes back as unsigned.
            luminances[base + x] = lum.toByte()
        }
    }
    // The crop starts at 0,0 and spans the full w by h, with no horizontal mirroring.
    return PlanarYUVLuminanceSource(luminances, w, h, 0, 0, w, h, false)
}
