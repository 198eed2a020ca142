/*
 * Checks Pcm24's 24-bit little-endian read and write, its float and 16-bit conversions, and the
 * byte counts the packers return.
 */
package com.zalvoza.app

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

/** Pcm24: 24-bit little-endian samples, the conversions to and from 16 bit and float, the packers' byte counts. */
class Pcm24Test {
    @Test fun s24RoundTripsLittleEndianWithTheSignExtended() {
        val b = ByteArray(6)
        // -2 is written as FE FF FF, which shows as the signed bytes -2, -1, -1.
        for (v in intArrayOf(0, 1, -1, 0x123456, -0x123456, 8388607, -8388608)) { Pcm24.writeS24(b, 3, v); assertEquals(v, Pcm24.readS24(b, 3)) }
        Pcm24.writeS24(b, 0, 0x123456); Pcm24.writeS24(b, 3, -2)
        assertArrayEquals(byteArrayOf(0x56, 0x34, 0x12, -2, -1, -1), b)
    }

    @Test fun conversionsClampFloatsAndKeepSixteenBitsExactly() {
        // Floats scale by 2^23, so 0.5 gives 4194304. 1 would give 8388608 and clamps to 8388607.
        assertEquals(listOf(0, 4194304, -4194304, 8388607, -8388608, 8388607, -8388608),
            listOf(0f, 0.5f, -0.5f, 1f, -1f, 3f, -3f).map { Pcm24.toS24(it) })
        // Going from 16 to 24 bits shifts left by 8, so -32768 becomes -8388608; going back drops
        // the low byte.
        for (s in shortArrayOf(0, 1, -1, 32767, -32768)) assertEquals(s, Pcm24.s24ToS16(Pcm24.s16ToS24(s)))
        assertEquals(-8388608, Pcm24.s16ToS24(Short.MIN_VALUE))
        assertEquals((-1).toShort(), Pcm24.s24ToS16(-1))   // the low byte goes, the sign stays
    }

    @Test fun packersWriteThreeBytesASampleAtTheOffsetAndSaySo() {
        val f = ByteArray(12)
        // Only 3 of the 4 floats are packed, from offset 2, which makes 9 bytes and leaves f[0],
        // f[1] and f[11] zero.
        assertEquals(9, Pcm24.floatsToS24le(floatArrayOf(0.5f, -2f, 1f, 0.25f), 3, f, 2))
        assertEquals(listOf(4194304, -8388608, 8388607), listOf(2, 5, 8).map { Pcm24.readS24(f, it) })
        assertEquals(listOf<Byte>(0, 0, 0), listOf(f[0], f[1], f[11]))
        val s = ByteArray(6)
        assertEquals(6, Pcm24.shortsToS24le(shortArrayOf(-32768, 32767), 2, s, 0))
        // 32767 shifted left by 8 is 8388352.
        assertEquals(listOf(-8388608, 8388352), listOf(0, 3).map { Pcm24.readS24(s, it) })
    }
}
