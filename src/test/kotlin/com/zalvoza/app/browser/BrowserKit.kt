package com.zalvoza.app.browser

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Test helpers: the browser's views found by text or icon, the WebView's callbacks, a process restart. */
object BrowserKit {
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A new process: the objects forget what they loaded and read their preferences again. */
    fun freshProcess() {
        for ((obj, lists) in listOf(Store to listOf("marks", "hist"), Scripts to listOf("list"))) {
            val c = obj.javaClass
            c.getDeclaredField("inited").apply { isAccessible = true }.setBoolean(null, false)
            for (l in lists) (c.getDeclaredField(l).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
    }

    fun launch(): BrowserActivity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get().also { idle() }

    fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    fun BrowserActivity.texts(): List<String> = views(root).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }.toList()

    fun BrowserActivity.shown(s: String) = texts().any { it.contains(s) }

    /** Clicks the shown text [s] (or its nearest clickable parent). */
    fun BrowserActivity.click(s: String) {
        var v: View? = views(root).lastOrNull { it.isShown && it is TextView && it.text.toString().contains(s) }
            ?: return fail("no \"$s\" among ${texts()}")
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); idle()
    }

    fun BrowserActivity.clickIcon(k: IconView.Kind) {
        (views(root).first { it is IconView && it.kind == k && it.isShown }.parent as View).performClick(); idle()
    }

    fun BrowserActivity.go(url: String) {
        val bar = views(root).first { it is TextView && it.hint == "搜索或输入网址" } as TextView
        bar.requestFocus(); bar.text = url; bar.onEditorAction(0); idle()
    }

    val WebView.sh: ShadowWebView get() = shadowOf(this)

    /** What the WebView reports for a page load of [url]. */
    fun WebView.pageLoad(url: String) {
        sh.webViewClient.onPageStarted(this, url, null)
        sh.webChromeClient.onProgressChanged(this, 100)
        sh.webViewClient.onPageFinished(this, url); idle()
    }

    fun req(u: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(u)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Serves [files] on 127.0.0.1 with Range support; a path in [cutOnce] sends half its body once, then drops the link. */
    class Server(val files: Map<String, ByteArray>, private val cutOnce: MutableSet<String> = mutableSetOf()) : AutoCloseable {
        val ranges: MutableList<String> = Collections.synchronizedList(ArrayList())
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                val body = files[path]
                if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
                val range = ex.requestHeaders.getFirst("Range")?.also { ranges += "$path $it" }
                val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
                val from = m?.groupValues?.get(1)?.toInt() ?: 0
                val to = m?.groupValues?.get(2)?.toIntOrNull() ?: (body.size - 1)
                ex.responseHeaders.add("Content-Type", if (path.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp4")
                if (m != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
                val part = body.copyOfRange(from, to + 1)
                ex.sendResponseHeaders(if (m != null) 206 else 200, part.size.toLong())
                try { ex.responseBody.write(if (cutOnce.remove(path)) part.copyOf(part.size / 2) else part); ex.responseBody.flush() } catch (_: Exception) {}
                try { ex.close() } catch (_: Exception) {}
            }
            start()
        }
        val base = "http://127.0.0.1:${http.address.port}"
        override fun close() = http.stop(0)
    }

    /** Idles the main looper until [cond] holds (workers post to it), failing after [ms]. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            idle(); Thread.sleep(20)
        }
        idle()
    }
}
