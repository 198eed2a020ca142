/*
 * Drives three tools through ToolsActivity and then checks the pure rules behind them. Each UI
 * test opens its tool with launch, which builds a fresh activity, scrolls the tool list to the
 * tool and taps its title. Network answers arrive on other threads, so waitFor sleeps in real time
 * while advancing the paused main looper until the expected text shows. The short-link test runs a
 * separate HTTPS server process and swaps the default TLS socket factory; the web-code test serves
 * a redirect from an in-process HttpServer. Both undo their setup in finally blocks, and close
 * destroys the last activity after every test.
 */
package com.telvonex.app.tools

import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.sun.net.httpserver.HttpServer
import com.telvonex.app.tools.shorturl.ShortUrlStore
import com.telvonex.app.tools.shorturl.ShortenException
import com.telvonex.app.tools.shorturl.ShortenException.Kind
import com.telvonex.app.tools.shorturl.ShortenerEngine
import com.telvonex.app.tools.webcode.logic.WebCode
import com.telvonex.app.tools.webcode.logic.WebCode.UrlResult
import com.zalvoza.app.ComposeDriver
import com.zalvoza.app.ToolsActivity
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.time.Duration
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** T17 shorturl, T25 web-code and T10 medialink, run from ToolsActivity; then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class WebToolsTest {
    /**
     * The activity of the current launch; it is destroyed before the next launch and in close.
     */
    private var controller: ActivityController<ToolsActivity>? = null

    private fun launch(intent: Intent? = null, toolId: String): ComposeDriver {
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(ToolsActivity::class.java, intent).setup()
        val ui = ComposeDriver(controller!!.get().window.decorView).apply { settle() }
        // The single node that can scroll to an index is the tool list; scrolling to the tool's
        // position in ToolRegistry.tools brings its title on screen before it is looked up.
        ui.nodes().single { SemanticsActions.ScrollToIndex in it.config }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(ToolRegistry.tools.indexOfFirst { it.id == toolId })
        ui.idle()
        ui.tap(ui.withText(ToolRegistry.find(toolId)!!.title).single())
        ui.settle()
        return ui
    }

    private val activity get() = controller!!.get()

    /** an open tool of a live activity would go on consuming ToolsActivity's shared text in later tests; the idle runs
     *  what the teardown posts (Compose's dispatcher would wait for it in the next test) */
    @After
    fun close() { controller?.pause()?.stop()?.destroy(); shadowOf(Looper.getMainLooper()).idle() }

    /**
     * The first text field whose text contains the label.
     */
    private fun ComposeDriver.field(label: String) =
        nodes().first { SemanticsActions.SetText in it.config && text(it).contains(label) }

    private fun ComposeDriver.input(label: String) = field(label).config[SemanticsProperties.EditableText].text

    /** the icon button drawn just above a label (the result card's actions) */
    private fun ComposeDriver.buttonAbove(label: String): SemanticsNode {
        // The button is the sibling placed just before the label in its parent's children.
        val t = withText(label).single()
        val siblings = t.parent!!.children
        return siblings[siblings.indexOfFirst { it.id == t.id } - 1]
    }

    /**
     * Polls cond for up to 20 s of real time; on timeout the failure lists the visible texts and
     * the latest toast.
     */
    private fun ComposeDriver.waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) {
            assertTrue("timed out waiting for $what; screen: ${nodes().map { text(it) }.filter { it.isNotEmpty() }}, toast: " +
                ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < end)
            // The sleep gives worker threads real time; frame then lets the main looper apply
            // their results.
            Thread.sleep(20); frame()
        }
    }

    /** lets the paused main looper's clock run on to Compose's next frame */
    private fun ComposeDriver.frame() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); idle() }

    /**
     * Each typed value and each tap is followed by a frame so Compose recomposes before the next
     * lookup.
     */
    private fun ComposeDriver.type(label: String, s: String) { typeInto(field(label), s); frame() }

    private fun ComposeDriver.tap(n: SemanticsNode) { click(n); frame() }

    private fun ComposeDriver.has(prefix: String) = nodes().any { text(it).startsWith(prefix) }

    @Test
    fun shortUrlShortensThroughTheStandInKeepsHistoryAndSharedTextReachesIt() {
        val dir = Files.createTempDirectory("shorturl").toFile()
        // The server process is given this path for its keystore, and the same file is loaded
        // below as the only trusted certificate.
        val keystore = File(dir, "stand-in.p12")
        val server = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
            "stubs/ShortUrlServer.java", "0", keystore.path).redirectErrorStream(true).start()
        val oldTls = HttpsURLConnection.getDefaultSSLSocketFactory()
        try {
            val out = server.inputStream.bufferedReader()
            // Blocks until the server prints its listening line; the rest of that line is the base
            // URL used below.
            val base = generateSequence { out.readLine() }.first { it.startsWith("listening on ") }.substringAfter("listening on ")
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
            trust.init(KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "changeit".toCharArray()) } })
            // Replaces the process-wide default so HTTPS calls reach the local server; the old
            // factory is restored in finally.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)

            var ui = launch(toolId = "shorturl")
            ui.tap(ui.withText("自定义").single())
            // The template carries {url} and {alias}, which the tool fills from the two fields
            // below.
            ui.type("接口地址模板", "$base/create.php?format=json&url={url}&shorturl={alias}")
            val long = "https://example.com/a/very/long/path?x=1&y=2"
            ui.type("原链接", long)
            ui.type("自定义短链后缀", "mylink1")
            ui.tap(ui.withText("生成短链接").single())
            val short = "$base/mylink1"
            // The expected link is the server's base plus the chosen alias.
            ui.waitFor("the short link") { ui.withText(short).isNotEmpty() }
            ui.tap(ui.buttonAbove("复制"))
            val clip = activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
            assertEquals(short, clip.getItemAt(0).text.toString())
            ui.tap(ui.buttonAbove("分享"))
            // Share starts a chooser whose wrapped EXTRA_INTENT carries the link as EXTRA_TEXT.
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(short, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
            ui.tap(ui.buttonAbove("打开"))
            assertEquals(Uri.parse(short), shadowOf(activity).nextStartedActivity.data)

            // a taken alias and an address the service refuses: the engine's message, nothing added to the history
            val refused = "无法从返回内容中识别出短链接（HTTP 400）"
            // The alias mylink1 is still set, so this request reuses a taken alias and must fail
            // with the engine's message.
            ui.type("原链接", "https://example.com/other")
            ui.tap(ui.withText("生成短链接").single())
            ui.waitFor("the taken alias") { ui.withText(refused).isNotEmpty() }
            ui.type("自定义短链后缀", "")
            // With the alias cleared, an address with an underscore and a double dot is refused as
            // well.
            ui.type("原链接", "https://exa_mple..com/x")
            ui.tap(ui.withText("生成短链接").single())
            ui.waitFor("the refused address") { ui.withText(refused).isNotEmpty() }
            // Only the first success was recorded.
            assertTrue(ui.has("历史记录（1）"))

            // restart, with text shared into the app: it reaches the tool's input and is shortened at once
            val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "看看这个 https://example.com/shared/page 。")
            // Relaunching with ACTION_SEND text puts only the URL from the sentence into the
            // input.
            ui = launch(share, "shorturl")
            assertEquals("https://example.com/shared/page", ui.input("原链接"))
            // The shared link is shortened without pressing the button, raising the history count
            // to 2.
            ui.waitFor("the shared link's short link") { ui.has("历史记录（2）") }
            // The history row of the first link; its child described as delete removes it.
            val row = ui.nodes().single { SemanticsActions.OnClick in it.config && ui.text(it).startsWith(short) }
            ui.tap(row.children.single { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("删除") == true })
            assertTrue(ui.has("历史记录（1）"))
            assertTrue(ui.nodes().none { ui.text(it).startsWith(short) })
            // The removal must also reach the stored history, not only the screen.
            assertTrue(ShortUrlStore(activity).loadHistory().none { it.shortUrl == short })
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(oldTls)
            server.destroy()
            dir.deleteRecursively()
        }
    }

    @Test
    fun webCodeShowsSourceStatusTitleAndFinalUrlAfterARedirect() {
        val page = "<html><head><title> 测试\n页面 </title></head><body>你好</body></html>"
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // /old answers 302 with no body (length −1) and points to /page.
        server.createContext("/old") { it.responseHeaders.set("Location", "/page"); it.sendResponseHeaders(302, -1); it.close() }
        server.createContext("/page") {
            val bytes = page.toByteArray()
            it.responseHeaders.set("Content-Type", "text/html; charset=utf-8")
            // The declared length is the UTF-8 byte count, which differs from page.length in
            // characters.
            it.sendResponseHeaders(200, bytes.size.toLong()); it.responseBody.write(bytes); it.close()
        }
        server.start()
        // Binds a free port and closes it at once, so a fetch from it should fail to connect.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val ui = launch(toolId = "web-code")
            ui.type("网址", "$base/old")
            ui.tap(ui.withText("获取源码").single())
            // Status, the length in characters, the title with its whitespace collapsed, and the
            // final URL after the redirect.
            val info = "状态 200 · ${page.length} 字符 · 标题：测试 页面 · $base/page"
            ui.waitFor("the page") { ui.withText(info).isNotEmpty() }
            assertEquals(1, ui.withText(page).size)

            // After clearing, fetching with an empty address shows a toast and no source.
            ui.tap(ui.described("清空").single())
            ui.tap(ui.withText("获取源码").single())
            assertEquals("请输入网址", ShadowToast.getTextOfLatestToast())
            assertTrue(ui.withText(page).isEmpty())

            ui.type("网址", "http://127.0.0.1:$closedPort/")
            ui.tap(ui.withText("获取源码").single())
            // A connection failure surfaces as a toast with the failure prefix.
            ui.waitFor("the error") { ShadowToast.getTextOfLatestToast()?.startsWith("拉取失败：") == true }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun mediaLinkOpensTheAddressYouSetAndRemembersIt() {
        // Only the started intent is inspected, so nothing needs to listen at this address.
        val site = "http://127.0.0.1:9/upload"
        var ui = launch(toolId = "medialink")
        ui.type("上传网站地址", site)
        ui.tap(ui.withText("打开上传网站").single())
        val open = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse(site), open.data)

        // A fresh launch must show the address saved by the first one.
        ui = launch(toolId = "medialink")
        assertEquals(site, ui.input("上传网站地址"))
    }

    @Test
    fun engineReadsEachKindOfServiceAnswer() {
        assertEquals("https://s.example/abc", ShortenerEngine.parseIsGdResponse(200, """{"shorturl":"https://s.example/abc"}"""))
        // A shorturl field wins even when an errorcode is also present.
        assertEquals("https://s.example/abc",
            ShortenerEngine.parseIsGdResponse(200, """{"shorturl":"https://s.example/abc","errorcode":2}"""))
        // With HTTP 400, each errorcode maps to its own kind of failure.
        for ((code, kind) in listOf(1 to Kind.InvalidInput, 2 to Kind.Alias, 3 to Kind.RateLimit, 7 to Kind.Server)) {
            val e = assertThrows(ShortenException::class.java) {
                ShortenerEngine.parseIsGdResponse(400, """{"errorcode":$code,"errormessage":"msg$code"}""")
            }
            assertEquals(kind, e.kind)
        }
        fun message(code: Int, body: String) =
            assertThrows(ShortenException::class.java) { ShortenerEngine.parseIsGdResponse(code, body) }.message
        assertEquals("自定义后缀不可用（可能已被占用）：taken", message(400, """{"errorcode":2,"errormessage":"taken"}"""))
        // An errorcode without a known mapping and without a message gives the generic text.
        assertEquals("未知错误", message(400, """{"errorcode":9}"""))
        // A body that is not usable JSON, or a 200 whose shorturl is not a link, is reported with
        // the HTTP status.
        assertEquals("服务返回异常（HTTP 502）", message(502, "<html>Bad gateway</html>"))
        assertEquals("服务返回异常（HTTP 200）", message(200, """{"shorturl":"not a link"}"""))

        val long = "https://example.com/long"
        assertEquals("https://s.example/b", ShortenerEngine.extractShort("https://s.example/b", long))
        // An answer that is the long URL itself is not taken as a short link.
        assertNull(ShortenerEngine.extractShort(long, long))
        assertEquals("https://s.example/c",
            ShortenerEngine.extractShort("""{"url":"$long","data":[{"link":"https://s.example/c"}]}""", long))
        // An error answer contains no link, so the result is null.
        assertNull(ShortenerEngine.extractShort("""{"errorcode":2,"errormessage":"taken"}""", long))
    }

    @Test
    fun webCodeChecksTheAddressAndReadsTheTitle() {
        assertEquals(UrlResult.Failed("请输入网址"), WebCode.normalizeUrl("  "))
        assertEquals(UrlResult.Ok("https://example.com/a?b=1"), WebCode.normalizeUrl(" example.com/a?b=1 "))
        assertEquals(UrlResult.Ok("http://127.0.0.1:8080/x"), WebCode.normalizeUrl("http://127.0.0.1:8080/x"))
        // Each of these is refused: a non-HTTP scheme, a bare word, a space in the host, an empty
        // host.
        for (bad in listOf("ftp://example.com/f", "abc", "http://exa mple.com", "https://")) {
            assertTrue(bad, WebCode.normalizeUrl(bad) is UrlResult.Failed)
        }
        // The tag is matched in any case and with attributes, its inner whitespace collapses, and
        // the first title is used.
        assertEquals("a b", WebCode.extractTitle("<html><TITLE lang=\"x\">\n a \t b </TITLE><title>2</title>"))
        // A title of only spaces counts as no title.
        assertNull(WebCode.extractTitle("<title>  </title>"))
        assertNull(WebCode.extractTitle("<p>no title</p>"))
    }
}
