/*
 * Checks Txt's text helpers: taking the URL out of shared text, making bounded file-safe names,
 * formatting byte sizes and random hex, and repairing JSON and URLs embedded in page source.
 */
package com.telvonex.app.core

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TxtTest {
    @Test
    fun linksNamesAndSizes() {
        assertEquals("https://v.kuaishou.com/f/X9", Txt.extractUrl("看看 https://v.kuaishou.com/f/X9，复制打开快手"))
        assertNull(Txt.extractUrl("没有链接"))
        // '/' becomes '_' and the ":\n" pair ends as a single '_', while the ordinary space is
        // kept.
        assertEquals("a_b_ c", Txt.fileSafe("a/b:\n c", 60))
        assertEquals(Storage.FOLDER, Txt.fileSafe("  ", 60))
        // 100 characters are cut to the 60 limit.
        assertEquals(60, Txt.fileSafe("长".repeat(100), 60).length)
        // Below 1024 the size stays in bytes; 1536 / 1024 = 1.5 KB; 3 × 1048576 gives 3.0 MB with
        // one decimal.
        assertEquals(listOf("512 B", "1.5 KB", "3.0 MB"), listOf(512L, 1536L, 3L * 1048576).map(Txt::fmtSize))
        assertTrue(Regex("[0-9a-f]{32}").matches(Txt.randHex(32)))
    }

    @Test
    fun pageJsonRepairs() {
        // Only the bare undefined turns into JSON null; the word inside double- or single-quoted
        // strings is kept.
        val o = JSONObject(Txt.jsonLoose("""{"a":undefined,"b":"undefined","c":'x\'undefined'}"""))
        assertTrue(o.isNull("a"))
        assertEquals("undefined", o.getString("b"))
        assertEquals("雨\n\"x\"", Txt.jsonUnescape("""\u96e8\n\"x\""""))
        assertEquals("https://a.com/v.mp4?x=1&y=2&z=3", Txt.unescapeUrl("""https:\/\/a.com\/v.mp4?x=1\u0026y=2&amp;z=3"""))
    }
}
