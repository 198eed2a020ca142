/*
 * Checks LosslessCodec's encoder against its Decoder on the same frames. A full frame decodes to
 * its pixels with red and blue swapped into ARGB order, and an unchanged frame encodes to null. A
 * delta carries only changed tiles or stripes, is smaller than a full frame and patches a decoder
 * that already holds the previous frame. Apply refuses a delta before any full frame, and a wrong
 * version byte. A reserved prefix shifts the version byte.
 */
package com.zalvoza.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.util.concurrent.Executors

class LosslessCodecTest {
    private val pool = Executors.newFixedThreadPool(2)
    private val w = 150
    private val h = 130   // 3 x 3 tiles, partial edge tiles

    /**
     * Opaque pixels whose low 24 bits follow it * 31 + seed, so neighbouring pixels differ and
     * each seed gives another frame.
     */
    private fun frame(seed: Int) = IntArray(w * h) { (0xFF000000.toInt()) or ((it * 31 + seed) and 0xFFFFFF) }

    /** the capture side reads RGBA_8888 as little-endian ints (0xAABBGGRR); the decoder gives 0xAARRGGBB */
    private fun argb(abgr: IntArray) = IntArray(abgr.size) {
        // Keeps alpha and green and swaps the two outer colour bytes: 0xFF123456 becomes
        // 0xFF563412.
        val v = abgr[it]
        (v and 0xFF00FF00.toInt()) or ((v and 0xFF) shl 16) or ((v shr 16) and 0xFF)
    }

    @Test fun fullFrameRoundTripsAndAnUnchangedFrameSendsNothing() {
        val f1 = frame(1)
        val payload = LosslessCodec.encode(f1, null, w, h, full = true, pool = pool)!!
        val dec = LosslessCodec.Decoder(w, h)
        dec.apply(payload, full = true, pool = pool)
        assertArrayEquals(argb(f1), dec.px)
        // Same pixels as the previous frame: encode returns null rather than an empty payload.
        assertNull(LosslessCodec.encode(f1, f1.copyOf(), w, h, full = false, pool = pool))
    }

    @Test fun onlyChangedTilesAreSentAndPatched() {
        val f1 = frame(1)
        // Pixel x = 140, y = 129 lies in the last tile column and the last tile row, tile (2, 2),
        // index 8 of the 3 x 3 grid.
        val f2 = f1.copyOf().also { it[140 * 1 + 129 * w] = 0xFF123456.toInt() }   // bottom-right tile only
        val ch = LosslessCodec.diffTiles(f2, f1, w, h, full = false)
        assertEquals(listOf(8), ch.indices.filter { ch[it] })
        val dec = LosslessCodec.Decoder(w, h)
        dec.apply(LosslessCodec.encode(f1, null, w, h, true, pool)!!, true, pool)
        val delta = LosslessCodec.encode(f2, f1, w, h, false, pool)!!
        val full = LosslessCodec.encode(f2, null, w, h, true, pool)!!
        // One changed tile has to cost fewer bytes than the whole frame.
        assert(delta.size < full.size)
        dec.apply(delta, false, pool)
        assertArrayEquals(argb(f2), dec.px)
    }

    @Test fun stripesOfSeveralTileRowsCarryChangesInAnyOfTheirRows() {
        val w = 70; val h = 64 * 9 + 5   // 10 tile rows: 5 stripes of 2 rows
        val f1 = IntArray(w * h) { 0xFF000000.toInt() or (it * 7 and 0xFFFFFF) }
        // Changes at y = 100 (tile row 1, stripe 0) and y = 580, the last row (tile row 9, stripe
        // 4); stripes 1 to 3 stay unchanged.
        val f2 = f1.copyOf().also { it[65 + 100 * w] = 0xFF0000FF.toInt(); it[3 + (h - 1) * w] = 0xFF00FF00.toInt() }
        val dec = LosslessCodec.Decoder(w, h)
        dec.apply(LosslessCodec.encode(f1, null, w, h, true, pool)!!, true, pool)
        val delta = LosslessCodec.encode(f2, f1, w, h, false, pool)!!
        assertEquals(2, delta[1].toInt())   // the second row of stripe 0 and the last stripe
        // Apply is expected to return 64, the top of tile row 1 where the first change lies, and
        // h.
        assertArrayEquals(intArrayOf(64, h), dec.apply(delta, false, pool))
        assertArrayEquals(argb(f2), dec.px)
    }

    @Test fun decoderNeedsAFullFrameFirstAndChecksTheVersion() {
        val dec = LosslessCodec.Decoder(w, h)
        val p = LosslessCodec.encode(frame(2), null, w, h, true, pool)!!
        // Pixels were never set by a full frame, so a delta is refused with IllegalStateException.
        assertThrows(IllegalStateException::class.java) { dec.apply(p, false, pool) }
        // Byte 0 is the version: overwriting it with 9 makes apply throw IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { dec.apply(p.copyOf().also { it[0] = 9 }, true, pool) }
    }

    @Test fun reservedPrefixIsLeftForTheCaller() {
        // reserve = 4 leaves four leading bytes for the caller, so the version moves to index 4
        // and the decoder gets the rest.
        val p = LosslessCodec.encode(frame(3), null, w, h, true, pool, reserve = 4)!!
        assertEquals(LosslessCodec.VER, p[4].toInt())
        val dec = LosslessCodec.Decoder(w, h)
        dec.apply(p.copyOfRange(4, p.size), true, pool)
        assertArrayEquals(argb(frame(3)), dec.px)
    }
}
