/*
 * Opens an AudioRecord by trying float capture first and falling back to 16-bit, then does
 * blocking reads that widen each sample to 24 bits, either packed little-endian into bytes or
 * stored as ints. open builds each attempt through the caller's factory, so rate, channels and
 * source stay with the caller. The isFloat flag it records picks which scratch array and which
 * Pcm24 conversion every later read uses.
 */
package com.zalvoza.app

import android.media.AudioFormat
import android.media.AudioRecord

class PcmCapture private constructor(val rec: AudioRecord, val isFloat: Boolean) {
    /**
     * These arrays only grow, to the largest samples count requested, and every read reuses them.
     */
    private var fbuf = FloatArray(0)
    private var sbuf = ShortArray(0)

    val modeText get() = if (isFloat) "24 bit" else "16 bit（此设备不支持 float 采集，已兜底，补成 24 bit 发送）"

    fun readS24le(dst: ByteArray, off: Int, samples: Int): Int = if (isFloat) {
        if (fbuf.size < samples) fbuf = FloatArray(samples)
        // n is the sample count read or a negative AudioRecord error code; zero or negative n is
        // returned unchanged, with no conversion.
        val n = rec.read(fbuf, 0, samples, AudioRecord.READ_BLOCKING)
        if (n > 0) Pcm24.floatsToS24le(fbuf, n, dst, off) else n
    } else {
        if (sbuf.size < samples) sbuf = ShortArray(samples)
        val n = rec.read(sbuf, 0, samples, AudioRecord.READ_BLOCKING)
        if (n > 0) Pcm24.shortsToS24le(sbuf, n, dst, off) else n
    }

    fun readS24(dst: IntArray, off: Int, samples: Int): Int = if (isFloat) {
        if (fbuf.size < samples) fbuf = FloatArray(samples)
        val n = rec.read(fbuf, 0, samples, AudioRecord.READ_BLOCKING)
        // dst must have room for off + n entries.
        if (n > 0) for (i in 0 until n) dst[off + i] = Pcm24.toS24(fbuf[i])
        n
    } else {
        if (sbuf.size < samples) sbuf = ShortArray(samples)
        val n = rec.read(sbuf, 0, samples, AudioRecord.READ_BLOCKING)
        if (n > 0) for (i in 0 until n) dst[off + i] = Pcm24.s16ToS24(sbuf[i])
        n
    }

    companion object {
        /**
         * Order matters: open tries float first, so 16-bit is used only when float fails.
         */
        private val ENCS = intArrayOf(AudioFormat.ENCODING_PCM_FLOAT, AudioFormat.ENCODING_PCM_16BIT)

        fun encName(enc: Int) = if (enc == AudioFormat.ENCODING_PCM_FLOAT) "float" else "16 bit"

        fun minBuf(rate: Int, channelMask: Int, enc: Int): Int {
            val m = AudioRecord.getMinBufferSize(rate, channelMask, enc)
            // A zero or negative size is an error code, e.g. for an unsupported rate or encoding,
            // so it becomes an exception naming both.
            if (m <= 0) throw IllegalStateException("不支持 ${rate}Hz / ${encName(enc)} 采集（错误码 $m）")
            return m
        }

        fun open(
            make: (Int) -> AudioRecord,
            beforeStart: ((AudioRecord) -> Unit)? = null,
        ): PcmCapture {
            val errs = ArrayList<String>()
            for (enc in ENCS) {
                var rec: AudioRecord? = null
                try {
                    rec = make(enc)
                    // If any step fails, that attempt's recorder is released, its reason is
                    // recorded and the next encoding is tried; beforeStart runs after
                    // initialization and before startRecording.
                    if (rec.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("AudioRecord 初始化失败")
                    beforeStart?.invoke(rec)
                    rec.startRecording()
                    if (rec.recordingState != AudioRecord.RECORDSTATE_RECORDING)
                        throw IllegalStateException("采集器没有进入录制状态")
                    return PcmCapture(rec, enc == AudioFormat.ENCODING_PCM_FLOAT)
                } catch (e: Exception) {
                    try { rec?.release() } catch (_: Exception) { }
                    errs.add("${encName(enc)}：${e.message ?: e.javaClass.simpleName}")
                }
            }
            // This is reached only when every encoding failed, and the message joins each
            // attempt's reason.
            throw IllegalStateException(errs.joinToString("；"))
        }

        fun bytesPerSample(enc: Int) = if (enc == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
    }
}
