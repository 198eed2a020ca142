/*
 * Keeps a bounded, thread-safe queue of audio byte chunks numbered by absolute frame index, so
 * readers can resume from any index they hold. Writers append whole chunks; readers call take()
 * from their own position and trimTo() once data is consumed. Old chunks are dropped once the span
 * exceeds capFrames.
 */
package com.zalvoza.app

import java.util.ArrayDeque

/**
 * Bounded buffer of captured PCM chunks addressed by absolute frame index. Storage is chunked
 * (start frame absolute) so dropping old data is boundary bookkeeping and sliced takes only ever
 * copy the partial head chunk.
 */
class MusicRing(private val capFrames: Long) {
    class Chunk(val start: Long, val frames: Int, val data: ByteArray?)

    private val chunks = ArrayDeque<Chunk>()
    /**
     * Absolute index the next appended frame will get; it only grows.
     */
    private var nextIdx = 0L

    @Synchronized fun next(): Long = nextIdx
    /**
     * Equals next() when empty, so an empty ring reports a zero-length range.
     */
    @Synchronized fun oldest(): Long = chunks.peekFirst()?.start ?: nextIdx

    @Synchronized
    fun append(data: ByteArray?, frames: Int) {
        if (frames <= 0) return
        chunks.addLast(Chunk(nextIdx, frames, data))
        nextIdx += frames
        // At least one chunk is always kept, so a single chunk larger than capFrames survives.
        // Example: cap 100 with 40-frame chunks; after the third append the span is 120, so the
        // chunk at 0 is dropped and oldest becomes 40.
        while (chunks.size > 1 && nextIdx - chunks.first().start > capFrames) chunks.pollFirst()
    }

    /** Drop every chunk that ends at or before [idx] (leaves a partially consumed head chunk). */
    @Synchronized
    fun trimTo(idx: Long) {
        while (chunks.isNotEmpty() && chunks.first().let { it.start + it.frames } <= idx) {
            chunks.pollFirst()
        }
    }

    /** First chunk holding frames at-or-after [idx]; head is sliced to start at exactly [idx]. */
    @Synchronized
    fun take(idx: Long): Chunk? {
        val c = chunks.firstOrNull { it.start + it.frames > idx } ?: return null
        // If trimming left a gap, the first later chunk is returned whole, starting after idx.
        if (c.start >= idx) return c
        val skip = (idx - c.start).toInt()
        val d = c.data
        // Example: chunk start 100 with 50 frames and idx 120 skips 20 frames (120 bytes) and
        // returns start 120 with 30 frames. Null data stays null.
        val sliced = d?.copyOfRange(skip * FRAME_BYTES, d.size)
        return Chunk(idx, c.frames - skip, sliced)
    }

    companion object {
        const val FRAME_BYTES = 6

        /** True when the first [n] bytes of [b] are all zero. */
        fun isSilent(b: ByteArray, n: Int): Boolean {
            // n must not exceed b.size; n of 0 counts as silent.
            for (i in 0 until n) {
                if (b[i].toInt() != 0) return false
            }
            return true
        }
    }
}
