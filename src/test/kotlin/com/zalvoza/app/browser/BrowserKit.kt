/*
 * Drives the browser's activity under Robolectric the way a user would. It walks the view tree to
 * find views by shown text, content description or icon kind, types into the address bar, and
 * replays the WebView's client callbacks in the order a page load reports them. freshProcess
 * clears the singletons' loaded lists and init flags so that a second launch starts from stored
 * data. Server serves fixed byte bodies with single Range requests and can cut a response once or
 * hold it until the test opens gate, which lets download tests control timing.
 */
package com.zalvoza.app.browser

import android.app.Activity
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.zalvoza.app.Loop
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Test helpers: the browser's views found by text or icon, the WebView's callbacks, a process restart. */
object BrowserKit {
    fun idle() = Loop.idle()

    /** A new process: the objects forget what they loaded and read their preferences again. */
    fun freshProcess() {
        // Each object is paired with the names of its list fields. Clearing those lists and
        // setting inited to false leaves the object empty and marked as not initialised. The
        // fields are read with a null receiver, so they must be static on the object's class.
        for ((obj, lists) in listOf(Store to listOf("marks", "hist"), Scripts to listOf("list"), DownloadCenter to listOf("tasks"))) {
            val c = obj.javaClass
            c.getDeclaredField("inited").apply { isAccessible = true }.setBoolean(null, false)
            for (l in lists) (c.getDeclaredField(l).apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        }
    }

    fun launch(): BrowserActivity = Robolectric.buildActivity(BrowserActivity::class.java).setup().get().also { idle() }

    /**
     * Depth-first pre-order: a parent comes before its children, and siblings come in child order,
     * so the last match is the deepest and latest-added one.
     */
    fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private val Activity.top: View get() = window.decorView

    fun Activity.texts(): List<String> = views(top).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }.toList()

    fun Activity.shown(s: String) = texts().any { it.contains(s) }

    /** Clicks the last shown text containing [s] (or its nearest clickable parent). */
    fun Activity.click(s: String) {
        // fail throws AssertionError, so the elvis branch never returns normally. It only reports
        // every shown text to help diagnose a missing label.
        var v: View? = views(top).lastOrNull { it.isShown && it is TextView && it.text.toString().contains(s) }
            ?: return fail("no \"$s\" among ${texts()}")
        // Walks up to the first clickable ancestor, since a row may put its listener on a parent
        // layout. A parent that is not a View ends the walk with null, and the !! then throws.
        while (v != null && !v.isClickable) v = v.parent as? View
        v!!.performClick(); idle()
    }

    /** Clicks the [n]th shown view described as [desc]. */
    fun Activity.clickDesc(desc: String, n: Int = 0) { views(top).filter { it.isShown && it.contentDescription == desc }.elementAt(n).performClick(); idle() }

    /**
     * The click goes to the icon's parent, not the icon itself. Only a shown icon counts, so a
     * hidden one of the same kind is skipped.
     */
    fun BrowserActivity.clickIcon(k: IconView.Kind) {
        (views(root).first { it is IconView && it.kind == k && it.isShown }.parent as View).performClick(); idle()
    }

    fun BrowserActivity.go(url: String) {
        // The bar is found by its hint text. The text is set after focus is requested, and
        // onEditorAction with action id 0 plays a press of the keyboard action key.
        val bar = views(root).first { it is TextView && it.hint == "搜索或输入网址" } as TextView
        bar.requestFocus(); bar.text = url; bar.onEditorAction(0); idle()
    }

    val WebView.sh: ShadowWebView get() = shadowOf(this)

    /** What the WebView reports for a page load of [url]. */
    fun WebView.pageLoad(url: String) {
        // Same order as a real load: started, progress 100, then finished. The final idle lets UI
        // work posted by these callbacks run before the caller checks.
        sh.webViewClient.onPageStarted(this, url, null)
        sh.webChromeClient.onProgressChanged(this, 100)
        sh.webViewClient.onPageFinished(this, url); idle()
    }

    /**
     * A GET with no headers that claims a user gesture. main decides whether it counts as a
     * main-frame load, which the error and interception tests vary.
     */
    fun req(u: String, main: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(u)
        override fun isForMainFrame() = main
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Serves [files] on 127.0.0.1 with Range support. A path in [cutOnce] sends half its body once, then drops the
     * link; a path in [held] sends half and waits for [gate] before the rest.
     */
    class Server(val files: Map<String, ByteArray>, private val cutOnce: MutableSet<String> = mutableSetOf(),
                 private val held: Set<String> = emptySet()) : AutoCloseable {
        val ranges: MutableList<String> = Collections.synchronizedList(ArrayList())
        val gate = CountDownLatch(1)
        /**
         * Port 0 takes a free port on loopback; base reads the chosen port back.
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val path = ex.requestURI.path
                val body = files[path]
                if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
                // Each Range header is recorded with its path, so a test can check exactly what a
                // resume asked for.
                val range = ex.requestHeaders.getFirst("Range")?.also { ranges += "$path $it" }
                val m = range?.let { Regex("bytes=(\\d+)-(\\d*)").find(it) }
                // With no Range header the whole body is sent with 200. For "bytes=90000-" on a
                // 200000-byte body, from is 90000 and to is 199999, so 110000 bytes go out with
                // status 206 and a Content-Range header.
                val from = m?.groupValues?.get(1)?.toInt() ?: 0
                val to = m?.groupValues?.get(2)?.toIntOrNull() ?: (body.size - 1)
                ex.responseHeaders.add("Content-Type", if (path.endsWith(".m3u8")) "application/vnd.apple.mpegurl" else "video/mp4")
                if (m != null) ex.responseHeaders.add("Content-Range", "bytes $from-$to/${body.size}")
                val part = body.copyOfRange(from, to + 1)
                ex.sendResponseHeaders(if (m != null) 206 else 200, part.size.toLong())
                // remove returns true only for the first request of a cut path, so later requests
                // get the full part. half is taken of the part being sent, not of the whole file.
                val cut = cutOnce.remove(path); val half = part.size / 2
                try {
                    ex.responseBody.write(part, 0, half); ex.responseBody.flush()
                    // gate.await gives up after 10 seconds, so a test that never counts down still
                    // gets the rest of the body.
                    if (path in held) gate.await(10, TimeUnit.SECONDS)
                    // A cut response stops after half the bytes even though the headers promised
                    // part.size, so the client sees a short body.
                    if (!cut) ex.responseBody.write(part, half, part.size - half)
                    ex.responseBody.flush()
                } catch (_: Exception) {}
                try { ex.close() } catch (_: Exception) {}
            }
            start()
        }
        val base = "http://127.0.0.1:${http.address.port}"
        override fun close() = http.stop(0)
    }

    /** Loop.until with the downloads' longer default wait. */
    fun waitFor(ms: Long = 10_000, cond: () -> Boolean) = Loop.until(ms, cond)
}
