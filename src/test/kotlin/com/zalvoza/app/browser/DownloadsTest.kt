/*
 * Checks downloads from the browser to a finished file. The WebView's download listener and the
 * sniffed-media ball start tasks, DownloadCenter runs them, DownloadService stays in the
 * foreground while any task is active, and DownloadsActivity lists, opens, retries, cancels and
 * removes them. Finished files are read back through the content resolver backed by
 * MediaProviderStub and compared byte for byte with what BrowserKit.Server served. The server's
 * held and cutOnce paths stop or cut a transfer mid-way, and its recorded Range headers show what
 * a resume requested. Separate cases cover HLS variant choice, AES-128 decryption and IV
 * derivation.
 */
package com.zalvoza.app.browser

import android.content.Intent
import android.net.Uri
import com.zalvoza.app.browser.BrowserKit.click
import com.zalvoza.app.browser.BrowserKit.clickDesc
import com.zalvoza.app.browser.BrowserKit.go
import com.zalvoza.app.browser.BrowserKit.req
import com.zalvoza.app.browser.BrowserKit.sh
import com.zalvoza.app.browser.BrowserKit.shown
import com.zalvoza.app.browser.BrowserKit.waitFor
import com.zalvoza.stubs.MediaProviderStub
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadsTest {
    /**
     * A getter, so each use reads the application of the test that is currently running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * MediaProviderStub is registered before each test because finished files are read back
     * through its content URIs.
     */
    @Before fun fresh() { BrowserKit.freshProcess(); MediaProviderStub.register() }

    /**
     * A null URI fails at !!, and an unopenable one throws from the resolver. The removal test
     * relies on that throw.
     */
    private fun read(uri: String?) = app.contentResolver.openInputStream(Uri.parse(uri!!))!!.use { it.readBytes() }
    /**
     * Runs onCreate and then onStartCommand with flags 0 and start id 1, as a single system start
     * would.
     */
    private fun service() = Robolectric.buildService(DownloadService::class.java).create().startCommand(0, 1).get()
    private fun list() = Robolectric.buildActivity(DownloadsActivity::class.java).setup().get().also { BrowserKit.idle() }

    @Test fun directAndHlsDownloadsFromTheBrowserLandInDownloadsWhileTheServiceRuns() {
        val file = Random(1).nextBytes(300_000)
        val key = Random(2).nextBytes(16)
        // Seeded Random gives the same bytes on every run. Sizes 40000, 40001 and 40002 give PKCS5
        // padding of 16, 15 and 14 bytes, so each segment must be stripped by a different amount.
        val segs = List(3) { Random(10 + it).nextBytes(40_000 + it) }
        // no IV in the key tag: each segment's IV is its media sequence number (5, 6, 7)
        fun enc(b: ByteArray, seq: Long) = Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            // The sequence number fills the last 8 bytes big-endian, and the first 8 are zero. For
            // sequence 5 the IV is fifteen zero bytes followed by 05.
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteBuffer.allocate(16).putLong(8, seq).array()))
        }.doFinal(b)
        // The master lists low and hi. Only hi's playlist is served, so choosing the
        // 400000-bandwidth variant would fail with a 404.
        val files = mapOf(
            "/f/a.bin" to file,
            "/hls/master.m3u8" to "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=400000\nlow/index.m3u8\n#EXT-X-STREAM-INF:BANDWIDTH=1200000\nhi/index.m3u8\n".toByteArray(),
            "/hls/hi/index.m3u8" to ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:5\n#EXT-X-KEY:METHOD=AES-128,URI=\"../key.bin\"\n" +
                segs.indices.joinToString("") { "#EXTINF:4.0,\ns$it.ts\n" } + "#EXT-X-ENDLIST\n").toByteArray(),
            "/hls/key.bin" to key,
        ) + segs.mapIndexed { i, b -> "/hls/hi/s$i.ts" to enc(b, 5L + i) }
        // a.bin stops half-way until gate opens, which keeps a task active while the service is
        // inspected.
        BrowserKit.Server(files, held = setOf("/f/a.bin")).use { s ->
            val a = BrowserKit.launch()
            a.go("${s.base}/page")
            val web = a.curTab!!.web!!
            web.sh.webViewClient.onPageStarted(web, "${s.base}/page", null)
            // The filename in the Content-Disposition header gives the task its title, a.bin.
            web.sh.downloadListener.onDownloadStart("${s.base}/f/a.bin", "UA", "attachment; filename=\"a.bin\"", "application/octet-stream", 300_000)
            BrowserKit.idle()
            a.click("下载到本机")
            assertEquals(DownloadService::class.java.name, shadowOf(app).nextStartedService.component?.className)
            // Intercepting the master playlist makes the browser sniff it as media, which the ball
            // then offers for download.
            web.sh.webViewClient.shouldInterceptRequest(web, req("${s.base}/hls/master.m3u8")); BrowserKit.idle()
            (BrowserKit.views(a.root).first { it is FloatingBall }).performClick(); BrowserKit.idle()
            a.click("下载")

            // the direct file is held half-way by the server: the service stays in the foreground
            val svc = service()
            assertNotNull(shadowOf(svc).lastForegroundNotification)
            assertFalse(shadowOf(svc).isStoppedBySelf)
            s.gate.countDown()
            // Opening the gate lets a.bin finish. The test then waits until no task is active.
            waitFor { DownloadCenter.activeCount() == 0 }

            val (hls, direct) = DownloadCenter.snapshot()   // newest first
            assertEquals(DownloadCenter.DONE, direct.status)
            assertEquals("a.bin", direct.title)
            assertArrayEquals(file, read(direct.fileUri))
            assertEquals(DownloadCenter.DONE, hls.status)
            // An HLS task with no filename is titled video.ts. Its file should be the three
            // decrypted segments joined in order.
            assertEquals("video.ts", hls.title)
            assertArrayEquals(segs.reduce { x, y -> x + y }, read(hls.fileUri))
            // nothing active any more: the service was told to stop, and a late start stops itself
            var stopped: Intent? = null   // the last worker tells the service to stop after its task is done
            // Reading nextStoppedService consumes the record, so the first non-null intent is kept
            // in stopped and reused on later polls.
            waitFor { (stopped ?: shadowOf(app).nextStoppedService.also { stopped = it }) != null }
            assertEquals(DownloadService::class.java.name, stopped!!.component?.className)
            assertTrue(shadowOf(service()).isStoppedBySelf)

            // the list shows both; a finished file opens in another app with a read grant
            val d = list()
            assertTrue(d.shown("video.ts") && d.shown("已完成"))
            d.click("a.bin")
            val open = shadowOf(d).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, open.action)
            assertEquals(direct.fileUri, open.dataString)
            // The open intent must carry the flag that grants read access to the content URI.
            assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
    }

    @Test fun anInterruptedDownloadResumesFromItsOffsetOnRetry() {
        val file = Random(3).nextBytes(200_000)
        // The first response is cut after half the body. The retry is served in full.
        BrowserKit.Server(mapOf("/f/b.bin" to file), cutOnce = mutableSetOf("/f/b.bin")).use { s ->
            DownloadCenter.init(app)
            val t = DownloadCenter.startDirect("${s.base}/f/b.bin", "b.bin", "UA", null)
            waitFor { t.status == DownloadCenter.FAILED }
            val got = t.bytes
            // The short body should leave the task FAILED with a partial byte count, which is
            // neither zero nor the whole file.
            assertTrue(got in 1 until file.size)
            val d = list()
            assertTrue(d.shown("失败"))
            d.click("重试")
            waitFor { t.status == DownloadCenter.DONE }
            // Only one Range is recorded because the first request had none. For example, if got
            // is 100000 the retry asks "bytes=100000-" and the server answers 206 with bytes
            // 100000 to 199999.
            assertEquals(listOf("/f/b.bin bytes=$got-"), s.ranges)   // only the missing part was asked for
            assertArrayEquals(file, read(t.fileUri))
        }
    }

    @Test fun cancelStopsAnActiveDownloadAndRemoveDeletesTheTaskAndItsFile() {
        // d.bin finishes first, and c.bin is then held so the list shows one finished task and one
        // active task.
        BrowserKit.Server(mapOf("/f/c.bin" to ByteArray(100_000), "/f/d.bin" to ByteArray(1000) { it.toByte() }), held = setOf("/f/c.bin")).use { s ->
            DownloadCenter.init(app)
            val done = DownloadCenter.startDirect("${s.base}/f/d.bin", "d.bin", "UA", null)
            waitFor { done.status == DownloadCenter.DONE }
            val c = DownloadCenter.startDirect("${s.base}/f/c.bin", "c.bin", "UA", null)
            waitFor { c.bytes > 0 }
            val d = list()
            d.clickDesc("取消")
            // The gate opens after the cancel, so the held response returns and the worker can end
            // with the cancel error.
            s.gate.countDown()
            waitFor { c.status == DownloadCenter.FAILED }
            assertEquals("已取消", c.error)
            assertNull(c.fileUri)
            // The cancelled task leaves no partial file in the cache's dlparts folder, where parts
            // are named by task id.
            assertFalse(File(app.cacheDir, "dlparts/${c.id}.part").exists())

            d.clickDesc("更多", 1); d.click("删除任务和文件")   // the older task: d.bin
            assertEquals(listOf(c), DownloadCenter.snapshot())
            // Removal deletes the file, so opening its old URI throws.
            assertThrows(Exception::class.java) { read(done.fileUri) }
            // Only c, which failed, was left, and clearing finished tasks empties the list, so a
            // failed task counts as finished here.
            d.click("清除已完成")
            assertTrue(DownloadCenter.snapshot().isEmpty() && d.shown("暂无下载"))
        }
    }

    @Test fun hlsPlaylistParsingFollowsTheMasterToItsBestVariantWithKeysAndSequence() {
        lateinit var base: String
        val files = HashMap<String, ByteArray>()
        // files is filled after the server starts because the playlists embed base, which holds
        // the chosen port. The handler reads the map on each request, so later entries are served.
        BrowserKit.Server(files).use { s ->
            base = s.base
            files["/p/master.m3u8"] = ("#EXTM3U\n#EXT-X-STREAM-INF:AVERAGE-BANDWIDTH=9000000,BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n" +
                "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,CODECS=\"avc1.4d401f,mp4a.40.2\"\nv/hi.m3u8\n").toByteArray()
            files["/p/v/hi.m3u8"] = ("#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-KEY:METHOD=AES-128,URI=\"k1.key\",IV=0x1A\n#EXTINF:6.0,\na.ts\n" +
                "#EXT-X-KEY:METHOD=NONE\n#EXTINF:5.5,\nb.ts\n#EXT-X-KEY:METHOD=AES-128,URI=\"$base/k2\"\n#EXTINF:4,\n/abs/c.ts\n").toByteArray()
            files["/p/bad.m3u8"] = "#EXTM3U\n#EXT-X-KEY:METHOD=SAMPLE-AES,URI=\"k\"\n#EXTINF:4,\na.ts\n".toByteArray()
            val dl = HlsDownloader { emptyMap() }
            val pl = dl.load("$base/p/master.m3u8")
            // hi wins with BANDWIDTH 2000000 over 800000, even though low's AVERAGE-BANDWIDTH of
            // 9000000 is larger, so only BANDWIDTH decides.
            assertEquals(2_000_000L, pl.bandwidth)
            assertEquals("1280x720", pl.resolution)
            // The playlist has no ENDLIST tag, so the variant is expected to be reported as live.
            assertTrue(pl.live)   // no ENDLIST
            // The EXTINF durations add up: 6.0 + 5.5 + 4 = 15.5 seconds.
            assertEquals(15.5, pl.durationSec, 1e-9)
            // Segment URIs resolve against the variant's URL: a.ts lands under /p/v/, and
            // /abs/c.ts resolves from the host root.
            assertEquals(listOf("$base/p/v/a.ts", "$base/p/v/b.ts", "$base/abs/c.ts"), pl.segments.map { it.url })
            // Numbering starts at MEDIA-SEQUENCE 7 and goes up by one for each segment.
            assertEquals(listOf(7L, 8L, 9L), pl.segments.map { it.seq })
            val (a, b, c) = pl.segments
            assertEquals("$base/p/v/k1.key", a.key!!.url)
            // IV=0x1A is left-padded to 16 bytes: fifteen zeros, then 0x1A.
            assertArrayEquals(ByteArray(15) + 0x1A.toByte(), a.key!!.iv)
            // METHOD=NONE clears the key, so b has none.
            assertNull(b.key)
            assertEquals("$base/k2", c.key!!.url)
            assertNull(c.key!!.iv)   // derived from the sequence number when fetched
            // A SAMPLE-AES key makes load throw IOException.
            assertThrows(IOException::class.java) { dl.load("$base/p/bad.m3u8") }
        }
    }
}
