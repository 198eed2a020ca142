/*
 * Encodes trimmed text into a square QR BitMatrix of imageSize, trying error correction M first
 * and then L. Each attempt gets hints with a four-module margin, plus UTF-8 only for non-ASCII
 * text. A WriterException moves on to the next level, and if no level succeeds the result is
 * TooLong with the content's UTF-8 byte count. An IllegalArgumentException ends encoding at once
 * with Failed.
 */
package com.telvonex.app.tools.qrcode.logic

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * Turns arbitrary text into a QR bit matrix.
 *
 * The encoder keeps the trimmed text together with the matrix.
 */
object QrEncoder {

    /** Standard quiet zone around a QR symbol. */
    const val QUIET_ZONE_MODULES = 4

    /** Offered output sizes. */
    val IMAGE_SIZES = listOf(2048)
    /**
     * This is encode's default imageSize, and the writer receives it as both width and height.
     */
    const val DEFAULT_IMAGE_SIZE = 2048

    sealed interface Result {
        /**
         * Success carries the trimmed content rather than the raw input.
         */
        data class Success(val content: String, val matrix: BitMatrix) : Result
        data class TooLong(val byteLength: Int) : Result
        data object Failed : Result
        data object Empty : Result
    }

    fun encode(input: String, imageSize: Int = DEFAULT_IMAGE_SIZE): Result {
        val content = input.trim()
        if (content.isEmpty()) return Result.Empty

        // Try medium error correction first, then use low as a last attempt
        // before reporting that the text does not fit a QR code.
        val levels = arrayOf(ErrorCorrectionLevel.M, ErrorCorrectionLevel.L)
        // Records that some level overflowed, which decides between TooLong and Failed after the
        // loop.
        var dataIsTooLong = false
        for (level in levels) {
            try {
                val matrix = QRCodeWriter().encode(
                    content, BarcodeFormat.QR_CODE, imageSize, imageSize,
                    hintsFor(content, level),
                )
                return Result.Success(content, matrix)
            } catch (e: WriterException) {
                // The text is too large for this level.
                dataIsTooLong = true
            } catch (e: IllegalArgumentException) {
                // Invalid arguments are not retried at the lower level.
                return Result.Failed
            }
        }
        // For example, text that fails at both levels with 3000 ASCII characters gives
        // TooLong(3000), while each é counts as two bytes.
        return if (dataIsTooLong) Result.TooLong(content.toByteArray(Charsets.UTF_8).size)
        else Result.Failed
    }

    private fun hintsFor(content: String, level: ErrorCorrectionLevel): Map<EncodeHintType, Any> {
        val hints = HashMap<EncodeHintType, Any>()
        hints[EncodeHintType.ERROR_CORRECTION] = level
        hints[EncodeHintType.MARGIN] = QUIET_ZONE_MODULES
        // Set UTF-8 only when the content has non-ASCII characters.
        if (content.any { it.code > 0x7F }) hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
        return hints
    }

    /**
     * Uses the same UTF-8 count that TooLong reports, so input length can be compared outside
     * encode.
     */
    fun utf8ByteLength(text: String): Int = text.toByteArray(Charsets.UTF_8).size
}
