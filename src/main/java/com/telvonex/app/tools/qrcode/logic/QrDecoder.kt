/*
 * Tries to read a QR code from a luminance image by passing a lazy sequence of binarized bitmaps
 * to ZXing's QRCodeReader, stopping at the first non-empty text. QUICK effort yields only a
 * hybrid-binarized bitmap. THOROUGH also adds a global-histogram pass and then both binarizers
 * over an inverted copy. The outcome separates found text, no code detected, and a code that was
 * located but failed checksum or format parsing.
 */
package com.telvonex.app.tools.qrcode.logic

import com.google.zxing.BinaryBitmap
import com.google.zxing.ChecksumException
import com.google.zxing.DecodeHintType
import com.google.zxing.FormatException
import com.google.zxing.LuminanceSource
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

/**
 * Reads a QR code out of a grayscale image.
 *
 * When the cheap pass finds nothing, a thorough decode retries under different
 * binarizers and with inverted colors.
 */
object QrDecoder {
    /**
     * Unreadable is returned only when no candidate produced text and at least one threw
     * ChecksumException or FormatException.
     */
    sealed interface Outcome {
        data class Found(val text: String) : Outcome
        data object NotFound : Outcome
        data object Unreadable : Outcome
    }

    enum class Effort { QUICK, THOROUGH }

    /**
     * TRY_HARDER applies to every attempt, including the single QUICK pass.
     */
    private val hints: Map<DecodeHintType, Any> = mapOf(
        DecodeHintType.TRY_HARDER to true,
    )

    fun decode(source: LuminanceSource, effort: Effort = Effort.THOROUGH): Outcome {
        var damaged = false
        // Because candidates is a lazy sequence, the inverted copy is built only after the first
        // two THOROUGH passes have failed.
        for (bitmap in candidates(source, effort)) {
            try {
                // A fresh reader is used per attempt, and an empty decoded string counts as no
                // result, so the loop moves on.
                val text = QRCodeReader().decode(bitmap, hints).text
                if (!text.isNullOrEmpty()) return Outcome.Found(text)
            } catch (error: ReaderException) {
                // Keep trying other candidates before reporting failure. A result
                // can exist deeper in the pass list.
                if (error is ChecksumException || error is FormatException) damaged = true
            } catch (e: RuntimeException) {
                // Some images make binarization throw. Move to the next candidate.
            }
        }
        // For example, if one pass throws NotFoundException and another throws ChecksumException,
        // the result is Unreadable, while NotFoundException alone gives NotFound.
        return if (damaged) Outcome.Unreadable else Outcome.NotFound
    }

    private fun candidates(
        source: LuminanceSource,
        effort: Effort,
    ): Sequence<BinaryBitmap> = sequence {
        yield(BinaryBitmap(HybridBinarizer(source)))
        if (effort != Effort.THOROUGH) return@sequence
        yield(BinaryBitmap(GlobalHistogramBinarizer(source)))
        val inverted = invertedCopy(source)
        yield(BinaryBitmap(HybridBinarizer(inverted)))
        yield(BinaryBitmap(GlobalHistogramBinarizer(inverted)))
    }

    /**
     * ZXing's reader looks for dark modules on a light background. Some codes
     * arrive inverted, so create a reversed luminance copy.
     */
    private fun invertedCopy(source: LuminanceSource): LuminanceSource {
        val matrix = source.matrix
        // Kotlin bytes are signed, so masking with 0xFF recovers 0..255 before inverting; a stored
        // -56 (200) becomes 55.
        val inverted = ByteArray(matrix.size) { i -> (255 - (matrix[i].toInt() and 0xFF)).toByte() }
        // The copy spans the whole inverted array with zero offsets, the source's width and
        // height, and no horizontal flip.
        return PlanarYUVLuminanceSource(
            inverted, source.width, source.height, 0, 0, source.width, source.height, false,
        )
    }
}
