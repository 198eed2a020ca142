package com.telvonex.app.tools.qrcode

import com.telvonex.app.tools.qrcode.logic.ContentKind
import com.telvonex.app.tools.qrcode.logic.LinkSafety
import com.telvonex.app.tools.qrcode.logic.QrEncoder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QrLogicTest {

    /** M first, then L; what fits neither is TooLong in UTF-8 bytes; the content is trimmed. */
    @Test
    fun encoderFallsBackToLowCorrectionThenReportsBytes() {
        val ascii = "a".repeat(2500)                       // over level M's 2331 bytes, under L's 2953
        assertEquals(ascii, (QrEncoder.encode(ascii, 200) as QrEncoder.Result.Success).content)
        assertEquals(QrEncoder.Result.TooLong(3000), QrEncoder.encode("é".repeat(1500), 200))
        assertEquals("hi", (QrEncoder.encode("  hi \n", 200) as QrEncoder.Result.Success).content)
    }

    @Test
    fun linkSafetyOpensOnlyWellFormedWebLinks() {
        assertEquals(
            ContentKind.WebLink("https://Example.COM/Path?q=1", "example.com", false),
            LinkSafety.classify("  HTTPS://Example.COM/Path?q=1 "),
        )
        // the host is what follows the last '@'; the user info is flagged
        assertEquals(
            ContentKind.WebLink("http://bank.com@evil.example/login", "evil.example", true),
            LinkSafety.classify("http://bank.com@evil.example/login"),
        )
        assertEquals("[::1]", (LinkSafety.classify("http://[::1]:8080/") as ContentKind.WebLink).host)
        assertEquals(ContentKind.OtherScheme("mailto"), LinkSafety.classify("MailTo:someone@example.com"))
        listOf(
            "C:\\dir\\file",                  // one-letter scheme
            "my note:x",                      // not a scheme
            "http:example.com",               // no authority
            "https://a..com/",                // empty label
            "https://example.com:99999/",     // port out of range
            "https://example.com/a b",        // whitespace
            "https://exa\u202Eelpmom.com/",   // bidi control hides the real order
            "https://[fe80::1%eth0]/",        // zone id
            "https://[example.com]/",         // bracketed name
        ).forEach { assertTrue(it, LinkSafety.classify(it) == ContentKind.PlainText) }
    }
}
