/*
 * Checks the text codecs' results: Base64 in a chosen charset, RC4 against a known vector and in
 * hex and Base64 round trips, gradient CSS and colour interpolation, and Morse errors. Each codec
 * reports through a Result type whose Empty and Failed cases are asserted, down to the exact
 * message shown to the user.
 */
package com.telvonex.app.tools

import com.telvonex.app.tools.base64.logic.Base64Codec
import com.telvonex.app.tools.gradient.logic.Gradient
import com.telvonex.app.tools.morse.logic.MorseCodec
import com.telvonex.app.tools.rc4.logic.Rc4Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class TextCodecsTest {
    @Test fun base64EncodesInTheChosenCharsetAndRefusesBadInput() {
        assertEquals(Base64Codec.Result.Success("5L2g5aW9"), Base64Codec.encode("你好"))
        // The default charset and GBK give different encodings of the same text.
        assertEquals(Base64Codec.Result.Success("xOO6ww=="), Base64Codec.encode("你好", "GBK"))
        // A line break inside the input is skipped when decoding.
        assertEquals(Base64Codec.Result.Success("你好"), Base64Codec.decode("xOO6\nww==", "GBK"))
        // Blank input yields Empty rather than an encoding of spaces.
        assertEquals(Base64Codec.Result.Empty, Base64Codec.encode("  "))
        assertTrue(Base64Codec.decode("a*b") is Base64Codec.Result.Failed)
        assertTrue(Base64Codec.encode("x", "NO-SUCH") is Base64Codec.Result.Failed)
        val long = (Base64Codec.encode("a".repeat(100)) as Base64Codec.Result.Success).text
        // 100 bytes encode to 136 characters, so the output wraps, and its first line holds 76
        // characters.
        assertEquals(76, long.lines().first().length)
    }

    @Test fun rc4MatchesTheKnownVectorAndRoundTripsInEachFormat() {
        // classic test vector: key "Key", plaintext "Plaintext"
        assertEquals(Rc4Cipher.Result.Success("bbf316e8d940af0ad3"), Rc4Cipher.encrypt("Plaintext", "Key").let {
            // The result is lowercased first, so the check does not depend on the letter case
            // encrypt emits.
            if (it is Rc4Cipher.Result.Success) Rc4Cipher.Result.Success(it.text.lowercase()) else it })
        for (f in listOf(Rc4Cipher.TextFormat.HEX, Rc4Cipher.TextFormat.BASE64)) {
            val c = Rc4Cipher.encrypt("密文测试", "k1", Rc4Cipher.TextCharset.GBK, f) as Rc4Cipher.Result.Success
            assertEquals(Rc4Cipher.Result.Success("密文测试"), Rc4Cipher.decrypt(c.text, "k1", Rc4Cipher.TextCharset.GBK, f))
        }
        // An empty key yields Empty.
        assertEquals(Rc4Cipher.Result.Empty, Rc4Cipher.encrypt("x", ""))
        assertTrue(Rc4Cipher.decrypt("zz-not-hex", "k") is Rc4Cipher.Result.Failed)
        // Three hex digits cannot form whole bytes.
        assertEquals(Rc4Cipher.Result.Failed("解密失败：十六进制长度应为偶数"), Rc4Cipher.decrypt("abc", "k"))
        assertEquals(Rc4Cipher.Result.Failed("解密失败：不是有效的 Base64"),
            Rc4Cipher.decrypt("a*b", "k", format = Rc4Cipher.TextFormat.BASE64))
        // crypt itself refuses an empty key with an exception, where encrypt returns Empty.
        assertThrows(IllegalArgumentException::class.java) { Rc4Cipher.crypt(ByteArray(0), byteArrayOf(1)) }
    }

    @Test fun gradientCssSortsStopsAndInterpolates() {
        val stops = listOf(Gradient.Stop("#0000ff", 1f), Gradient.Stop("#ff0000", 0f))
        // Stops are sorted by position and colours are written in uppercase.
        assertEquals("linear-gradient(90deg, #FF0000 0%, #0000FF 100%)", Gradient.toCss(stops, 90))
        // Half of 255 is 127.5; the expected 7F shows that the half is dropped rather than rounded
        // up.
        assertEquals("#7F007F", Gradient.interpolate(stops, 0.5f))
        // The three-digit form is not accepted by parseRgb.
        assertEquals(null, Gradient.parseRgb("#FFF"))
        // Positions outside 0..1 are refused when a Stop is built.
        assertThrows(IllegalArgumentException::class.java) { Gradient.Stop("#000000", 1.5f) }
    }

    @Test fun morseNamesTheCharacterOrCodeItCannotMap() {
        // The first code decodes, so the failure names the second, unmapped one.
        assertEquals(MorseCodec.Result.Failed("无法识别的电码：......."), MorseCodec.decode("... ......."))
        assertEquals(MorseCodec.Result.Failed("不支持的字符：你"), MorseCodec.encode("SOS 你"))
    }
}
