/*
 * Checks P's packet builders by reading their bytes back through readPkt. It then checks the
 * handshake helpers: keyed hashes, proofs, PIN masking, capability parsing and random hex.
 */
package com.zalvoza.app

import java.io.ByteArrayInputStream
import java.io.DataInputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** P: packet headers as Net.kt's readPkt reads them, and the handshake's keyed hashes and PIN masking. */
class PTest {
    private fun read(b: ByteArray) = readPkt(DataInputStream(ByteArrayInputStream(b)))

    /**
     * Setting bytes 16 and 18 changes payload bytes 0 and 2, so the header here is 16 bytes. Type
     * 200 and flags 255 come back unsigned, and a negative pts survives.
     */
    @Test fun packetsReadBackThroughReadPkt() {
        val j = read(P.jsonPkt(33, JSONObject().put("id", "f1").put("名", "值")))
        assertEquals(33, j.type); assertEquals(0, j.flags); assertEquals(0L, j.pts)
        assertEquals("值", j.json().getString("名"))
        val raw = P.newPkt(200, 255, -5L, 3).also { it[16] = 7; it[18] = 9 }
        val r = read(raw)
        assertEquals(200, r.type); assertEquals(255, r.flags); assertEquals(-5L, r.pts)
        assertEquals(listOf<Byte>(7, 0, 9), r.payload.toList())
        assertEquals(listOf<Byte>(0, 0), raw.slice(2..3))
    }

    /**
     * The proof must differ from a plain HMAC of the nonce and change with its third argument.
     * Unmasking with the wrong nonce gives something else, and text that is not a masked value
     * unmasks to an empty string.
     */
    @Test fun keyedHashesAndPinMasking() {
        assertEquals("f7bc83f430538424b13298e6aa6fb143ef4d59a14946175997479dbc2d1a3cd8",
            P.hmacHex("key", "The quick brown fox jumps over the lazy dog"))
        val proof = P.proofHex("1234567890", "n0", "c0")
        assertNotEquals(P.hmacHex("1234567890", "n0"), proof)
        assertNotEquals(P.proofHex("1234567890", "n0", "c1"), proof)
        assertTrue(P.constEq(proof, P.proofHex("1234567890", "n0", "c0")))
        assertFalse(P.constEq(proof, P.proofHex("1234567891", "n0", "c0")))

        val masked = P.maskPin("1234567890", "n0", "0987654321")
        assertFalse(masked.contains("0987654321"))
        assertEquals("0987654321", P.unmaskPin("1234567890", "n0", masked))
        assertNotEquals("0987654321", P.unmaskPin("1234567890", "n1", masked))
        assertEquals("", P.unmaskPin("1234567890", "n0", "xyz"))

        assertEquals(setOf("chat"), P.parseCaps(P.capsJson()))
        assertTrue(P.randomHex(16).matches(Regex("[0-9a-f]{32}")))
    }
}
