/*
 * Checks the link resolver's fallback paths end to end. Each test passes Resolver.resolve a pasted
 * share text whose link points at the local HTTPS server started through VideoSites. It then
 * compares the parsed title, author, cover, duration and media options with what that server
 * serves. Failures come back as ParseException with a user-facing message, checked here for text
 * without any link and for a link to an unsupported host.
 */
package com.telvonex.app.tools.video

import com.telvonex.app.core.Kind
import com.telvonex.app.core.ParseException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The parsers' fallbacks, through Resolver against stubs/VideoSiteServer.java. */
@RunWith(RobolectricTestRunner::class)
class VideoParsersTest {
    /**
     * Read lazily, so the first access starts the server and installs its certificate as the
     * default trust before any request is made.
     */
    private val port get() = VideoSites.port

    @Test
    fun kuaishouPageWithoutInitStateFallsBackToInlineFields() = runBlocking {
        // The link is picked out of the surrounding text, and its explicit port routes the request
        // to the local server instead of the real host.
        val r = Resolver.resolve("复制打开快手 https://v.kuaishou.com:$port/f/3xrain 雨夜")
        assertEquals("雨夜·街角", r.title)                          // "\u96e8..." read by jsonUnescape
        assertEquals("", r.author)
        // When the page lacks these fields, the fallback gives an empty author and a null cover
        // rather than failing.
        assertNull(r.cover)
        assertEquals(listOf("https://www.kuaishou.com:$port/media/3xrain7m4lgcy.mp4"), r.options.map { it.url })  // "\/" unescaped
        assertEquals("没有找到链接：请粘贴抖音或快手分享文案/视频链接",
            assertThrows(ParseException::class.java) { runBlocking { Resolver.resolve("没有链接的文字") } }.message)
        assertEquals("目前仅支持抖音和快手链接",
            assertThrows(ParseException::class.java) { runBlocking { Resolver.resolve("https://example.com/v/1") } }.message)
    }

    @Test
    fun douyinFallsBackFromItemInfoToThePageData() = runBlocking {
        // iteminfo is asked for on the default https port, where nothing answers here: the page's router data is read
        val v = Resolver.resolve("https://v.douyin.com:$port/iRtCity1/ 复制此链接")
        assertEquals(listOf("7301234567890123456", "雨后的城市", "阿泽", 12L), listOf(v.workId, v.title, v.author, v.durationSec))
        assertEquals("https://www.iesdouyin.com:$port/media/7301234567890123456.jpg", v.cover)
        assertEquals(listOf(Kind.VIDEO to "https://www.iesdouyin.com:$port/media/7301234567890123456.mp4?line=play",
            Kind.AUDIO to "https://www.iesdouyin.com:$port/media/7301234567890123456.m4a"), v.options.map { it.kind to it.url })

        // This page describes an image post: its images come back in page order, labelled and
        // indexed from 1.
        val pics = Resolver.resolve("https://v.douyin.com:$port/iRtPics2/")
        assertEquals("7309876543210987654", pics.workId)
        assertEquals(listOf(Triple("1", "webp", 1), Triple("2", "webp", 2), Triple("3", "webp", 3)),
            pics.images.map { Triple(it.label, it.ext, it.index) })
    }
}
