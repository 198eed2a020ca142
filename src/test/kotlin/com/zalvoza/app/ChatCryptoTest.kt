/*
 * Checks the pairing cryptography from both ends of one exchange: two fresh ephemeral key sets
 * become session keys, one side passing true and the other false, and the results are compared.
 * Frames sealed with one side's transmit key are opened with the other side's receive key. The
 * last counter accepted is passed to open, which lets the tests probe replay, tampering, counter
 * range and length limits. The pin goes into the derivation, so a mismatch shows in the safety
 * code and in a failed open.
 */
package com.zalvoza.app

import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class ChatCryptoTest {
    /**
     * Both calls share the same two string arguments and differ only in the flag and in which key
     * set is local, so the results should mirror each other; only differing pins make them
     * diverge.
     */
    private fun pair(pinA: String = "1234", pinB: String = "1234"): Pair<ChatCrypto.Keys, ChatCrypto.Keys> {
        val a = ChatCrypto.genEphemeral(); val b = ChatCrypto.genEphemeral()
        val ka = ChatCrypto.deriveSession(a, b.pub, true, "sn", "cn", pinA)
        val kb = ChatCrypto.deriveSession(b, a.pub, false, "sn", "cn", pinB)
        return ka to kb
    }

    @Test fun bothSidesDeriveMirroredKeysAndTheSameSafetyCode() {
        val (a, b) = pair()
        assertArrayEquals(a.txKey, b.rxKey)
        assertArrayEquals(a.rxKey, b.txKey)
        assertEquals(a.sas, b.sas)
        // The safety code is three groups of four digits with single spaces between them; Kotlin's
        // assert fires only when the JVM runs with assertions enabled.
        assert(Regex("\\d{4} \\d{4} \\d{4}").matches(a.sas))
    }

    @Test fun aWrongPinGivesOtherKeysAndSafetyCode() {
        val (a, b) = pair("1234", "4321")
        assertNotEquals(a.sas, b.sas)
        val frame = ChatCrypto.seal(a.txKey, 1, JSONObject().put("t", "hi"))
        assertThrows(Exception::class.java) { ChatCrypto.open(b.rxKey, frame, 0) }
    }

    @Test fun sealOpenRoundTripAndCounterRules() {
        val (a, b) = pair()
        val frame = ChatCrypto.seal(a.txKey, 5, JSONObject().put("t", "你好"))
        // The last accepted counter is 4 and the frame carries 5, so it opens; passing 5 or 9 as
        // the last counter afterwards makes the same frame fail.
        val opened = ChatCrypto.open(b.rxKey, frame, 4)
        assertEquals(5, opened.ctr)
        assertEquals("你好", opened.obj.getString("t"))
        // replay and reorder: a counter not above the last one is refused
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.open(b.rxKey, frame, 5) }
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.open(b.rxKey, frame, 9) }
        // tampering fails authentication
        val bad = frame.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertThrows(Exception::class.java) { ChatCrypto.open(b.rxKey, bad, 4) }
        // a counter with the top bit set is out of range
        val neg = frame.copyOf().also { it[0] = 0x80.toByte() }
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.open(b.rxKey, neg, 0) }
        // above 2^53 - 1 (top bit clear) is out of range too
        val big = ChatCrypto.seal(a.txKey, 9_007_199_254_740_992L, JSONObject().put("t", "x"))
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.open(b.rxKey, big, 0) }
        // too short, too long
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.open(b.rxKey, ByteArray(20), 0) }
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.open(b.rxKey, ByteArray(ChatCrypto.MAX_FRAME + 1), 0) }
    }

    @Test fun binaryEnvelopesFollowTheSameRules() {
        val (a, b) = pair()
        val sealed = ChatCrypto.sealBin(a.txKey, 7, byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), ChatCrypto.openBin(b.rxKey, sealed, 6).buf)
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.openBin(b.rxKey, sealed, 7) }
        assertThrows(IllegalArgumentException::class.java) { ChatCrypto.openBin(b.rxKey, sealed, 0, maxLen = 10) }
    }

    @Test fun malformedOrOffCurvePeerKeysAreRefused() {
        val me = ChatCrypto.genEphemeral()
        assert(ChatCrypto.validPub(me.pub))
        assert(!ChatCrypto.validPub("zz"))
        val offCurve = "04" + "00".repeat(63) + "01"
        assertThrows(IllegalArgumentException::class.java) {
            ChatCrypto.deriveSession(me, offCurve, true, "sn", "cn", "1234")
        }
    }
}
