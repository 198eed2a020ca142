/*
 * Runs the browser activity end to end under Robolectric. The tests call the clients stored on the
 * shadow WebView with the callbacks a real engine would send, then check the resulting tabs, error
 * view, renderer recovery, file choosing, fullscreen video, restart persistence, user scripts,
 * media sniffing and URL scheme filtering. The shadow WebView fetches nothing, so each test
 * reports page events itself. A local BrowserKit.Server gives the quality search real files to
 * probe.
 */
package com.zalvoza.app.browser

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import org.robolectric.RuntimeEnvironment
import com.zalvoza.app.browser.BrowserKit.click
import com.zalvoza.app.browser.BrowserKit.clickIcon
import com.zalvoza.app.browser.BrowserKit.go
import com.zalvoza.app.browser.BrowserKit.pageLoad
import com.zalvoza.app.browser.BrowserKit.req
import com.zalvoza.app.browser.BrowserKit.sh
import com.zalvoza.app.browser.BrowserKit.shown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Store, Scripts and DownloadCenter are objects shared by every test in the JVM, so they are
     * emptied before each one.
     */
    @Before fun fresh() = BrowserKit.freshProcess()

    /**
     * Asks for a new window the way WebView does: a transport is placed in a main-looper message's
     * obj, with isDialog false and isUserGesture true. The client must return true, and after idle
     * the transport holds the popup's WebView.
     */
    private fun popup(opener: WebView): WebView.WebViewTransport {
        val t = opener.WebViewTransport()
        assertTrue(opener.sh.webChromeClient.onCreateWindow(opener, false, true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = t }))
        BrowserKit.idle(); return t
    }

    @Test fun typedUrlLoadsPopupsBecomeChildTabsAndAnErrorShowsTheErrorView() {
        val a = BrowserKit.launch()
        a.go("127.0.0.1:9/page")
        val opener = a.curTab!!
        val web = opener.web!!
        assertEquals("https://127.0.0.1:9/page", web.sh.lastLoadedUrl)
        web.pageLoad("https://127.0.0.1:9/page")
        // two popups from the same page: each goes right after its opener, the newer first
        val first = popup(web); val second = popup(web)
        // With both popups open, the opener is at 0, the second popup at 1 and the first popup at
        // 2. The newest popup becomes current and records the opener's id as its parent.
        assertEquals(3, a.tabs.size)
        assertSame(second.webView, a.tabs[1].web); assertSame(first.webView, a.tabs[2].web)
        assertEquals(opener.id, a.tabs[1].parentId)
        assertSame(a.tabs[1], a.curTab)
        // the page closes its popup: the tab goes and its opener is shown again
        a.tabs[1].web!!.sh.webChromeClient.onCloseWindow(second.webView); BrowserKit.idle()
        assertEquals(2, a.tabs.size); assertSame(opener, a.curTab)
        // a main-frame failure shows the error view; a failed subresource does not
        val err = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        web.sh.webViewClient.onReceivedError(web, req("https://127.0.0.1:9/x.png", main = false), err); BrowserKit.idle()
        assertFalse(a.shown("找不到该网站的服务器"))
        web.sh.webViewClient.onReceivedError(web, req("https://127.0.0.1:9/page"), err); BrowserKit.idle()
        assertTrue(a.shown("找不到该网站的服务器") && a.shown("ERR_NAME_NOT_RESOLVED"))
        // Retry is expected to hide the error view and reload the same WebView once rather than
        // build a new one.
        a.click("重试")
        assertFalse(a.shown("找不到该网站的服务器"))
        assertEquals(1, web.sh.reloadInvocations)
    }

    @Test fun aCrashedRendererRebuildsTheTabAndTheFileChooserAnswersThePage() {
        val a = BrowserKit.launch()
        a.go("http://127.0.0.1:9/form")
        val t = a.curTab!!; val old = t.web!!
        old.pageLoad("http://127.0.0.1:9/form")
        // didCrash true reports a crash. Returning true from onRenderProcessGone means the app
        // handled it, and the test then expects the old view destroyed and a new attached view
        // reloading the last URL.
        val detail = object : RenderProcessGoneDetail() { override fun didCrash() = true; override fun rendererPriorityAtExit() = 0 }
        assertTrue(old.sh.webViewClient.onRenderProcessGone(old, detail)); BrowserKit.idle()
        assertTrue(old.sh.wasDestroyCalled())
        assertTrue(t.web !== old && t.web!!.parent != null)
        assertEquals("http://127.0.0.1:9/form", t.web!!.sh.lastLoadedUrl)

        var got: Array<Uri>? = null
        val params = object : android.webkit.WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // The callback only stores the Uri array that the activity hands back.
        assertTrue(t.web!!.sh.webChromeClient.onShowFileChooser(t.web, { got = it }, params))
        val asked = shadowOf(a).nextStartedActivityForResult
        // Request code 11 is how the activity's result gets matched to this chooser.
        assertEquals(11, asked.requestCode)
        val picked = Uri.parse("content://media/external/images/1")
        // receiveResult goes through onActivityResult. The picked Uri should arrive as a
        // one-element array, and fileCb should be null afterwards.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(listOf(picked), got?.toList())
        assertNull(a.fileCb)
    }

    @Test fun fullscreenVideoCoversTheWindowEdgeToEdgeUntilItIsHidden() {
        val a = BrowserKit.launch()
        a.go("http://127.0.0.1:9/video")
        val web = a.curTab!!.web!!
        val video = View(a)
        // The callback passed is null. The custom view is expected to be added to root, and the
        // window should let content extend into the display cutout on its short edges.
        web.sh.webChromeClient.onShowCustomView(video, null); BrowserKit.idle()
        assertSame(a.root, video.parent)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES, a.window.attributes.layoutInDisplayCutoutMode)
        // Hiding the view detaches it and restores the default cutout mode.
        web.sh.webChromeClient.onHideCustomView(); BrowserKit.idle()
        assertNull(video.parent)
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT, a.window.attributes.layoutInDisplayCutoutMode)
    }

    @Test fun historyAndABookmarkSurviveARestart() {
        val a = BrowserKit.launch()
        a.go("http://127.0.0.1:9/news")
        a.curTab!!.web!!.pageLoad("http://127.0.0.1:9/news")
        // The bookmark and the history entry are created through the menu, so both are saved the
        // way a user would save them.
        a.clickIcon(IconView.Kind.MENU); a.click("添加书签")
        a.clickIcon(IconView.Kind.MENU); a.click("历史记录")
        assertTrue(a.shown("http://127.0.0.1:9/news"))

        // Resetting the objects between two launches simulates a process restart: the second
        // activity has only stored data to restore from.
        BrowserKit.freshProcess()
        val b = BrowserKit.launch()
        // the tab comes back and loads its page again
        assertEquals("http://127.0.0.1:9/news", b.curTab!!.web!!.sh.lastLoadedUrl)
        b.clickIcon(IconView.Kind.MENU); b.click("历史记录")
        assertTrue(b.shown("http://127.0.0.1:9/news"))
        b.clickIcon(IconView.Kind.MENU); b.click("取消书签")   // still bookmarked after the restart
        assertFalse(Store.isBookmarked("http://127.0.0.1:9/news"))
        b.clickIcon(IconView.Kind.HOME)
        assertTrue(b.shown("GitHub") && !b.shown("127.0.0.1:9/news"))   // the home page lists the bookmarks
    }

    @Test fun anInstalledUserScriptIsInjectedWhenThePageFinishes() {
        val a = BrowserKit.launch()
        a.clickIcon(IconView.Kind.MENU); a.click("用户脚本")
        val code = "document.title = 'patched';"
        (BrowserKit.views(a.root).first { it is android.widget.EditText && it.hint == "粘贴用户脚本代码" } as android.widget.EditText).setText(code)
        a.click("安装脚本")
        // The toast text is the only install confirmation the test checks.
        assertEquals("脚本已安装", org.robolectric.shadows.ShadowToast.getTextOfLatestToast())
        a.go("http://127.0.0.1:9/")
        val web = a.curTab!!.web!!
        // Only started and finished are sent, with no progress, so the two injection points can be
        // told apart.
        web.sh.webViewClient.onPageStarted(web, "http://127.0.0.1:9/", null)
        assertNull(web.sh.lastEvaluatedJavascript)   // run-at is read from the header (hidden): not a start script
        web.sh.webViewClient.onPageFinished(web, "http://127.0.0.1:9/")
        assertTrue(web.sh.lastEvaluatedJavascript.contains(code))
    }

    @Test fun aSniffedMediaUrlShowsOnTheBallOffersPlayersAndFindsABetterQuality() {
        val app = RuntimeEnvironment.getApplication()
        // The two file paths differ only in their quality folder, and the search is expected to
        // find the 1080p file on this server.
        BrowserKit.Server(mapOf("/v/720p/a.mp4" to ByteArray(1000), "/v/1080p/a.mp4" to ByteArray(200_000))).use { s ->
            val media = "${s.base}/v/720p/a.mp4"; val better = "${s.base}/v/1080p/a.mp4"
            shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply { packageName = "org.test.player"; applicationInfo = ApplicationInfo().apply { packageName = "org.test.player" } })
            shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(better), "video/*"),
                ResolveInfo().apply {
                    nonLocalizedLabel = "测试播放器"; isDefault = true
                    activityInfo = ActivityInfo().apply { packageName = "org.test.player"; name = "org.test.player.Play"; applicationInfo = ApplicationInfo().apply { packageName = "org.test.player" } }
                })
            val a = BrowserKit.launch()
            a.go("${s.base}/watch")
            val web = a.curTab!!.web!!
            web.sh.webViewClient.onPageStarted(web, "${s.base}/watch", null)
            val ball = BrowserKit.views(a.root).first { it is FloatingBall } as FloatingBall
            // A script URL is not treated as media. Interception returns null, leaving the load to
            // WebView.
            assertNull(web.sh.webViewClient.shouldInterceptRequest(web, req("${s.base}/app.js")))
            web.sh.webViewClient.shouldInterceptRequest(web, req(media)); BrowserKit.idle()
            assertTrue(ball.isShown); assertEquals(1, ball.count)

            ball.performClick(); BrowserKit.idle()
            a.click("找更高画质")
            // The quality search works asynchronously against the server, so the test polls until
            // a second item appears.
            BrowserKit.waitFor { a.curTab!!.items.size == 2 }
            assertEquals(better, a.curTab!!.items[1].url)
            assertEquals(2, ball.count)

            ball.performClick(); BrowserKit.idle()
            a.click("播放"); a.click("测试播放器")   // the last item's: the better one
            val sent = shadowOf(a).nextStartedActivity
            assertEquals("org.test.player.Play", sent.component?.className)
            assertEquals(better, sent.dataString)
            // The headers bundle is expected to carry the watched page as Referer, not the media
            // URL.
            assertEquals("${s.base}/watch", sent.getBundleExtra("com.android.browser.headers")?.getString("Referer"))
        }
    }

    @Test fun storeMatchesUrlsWithoutFragmentOrTrailingSlash() {
        Store.init(RuntimeEnvironment.getApplication())
        // toggleBookmark returns true when it adds and false when it removes. The trailing slash
        // and the fragment are ignored, so "/p/", "/p#top" and "/p" all name one page.
        assertTrue(Store.toggleBookmark("页", "https://a.test/p/"))
        assertTrue(Store.isBookmarked("https://a.test/p#top"))
        assertFalse(Store.toggleBookmark("页", "https://a.test/p"))   // same page: removes it
        assertFalse(Store.isBookmarked("https://a.test/p/"))
        val before = Store.history().size
        // An empty title is still recorded.
        Store.addHistory("", "https://a.test/x")
        Store.addHistory("标题", "https://a.test/x/#part")   // same page again: refreshes the newest entry
        Store.addHistory("文件", "ftp://a.test/f")            // not a web page: not recorded
        // Three adds give one new history entry: the refresh replaces an entry instead of adding
        // one, and the ftp URL is skipped.
        assertEquals(before + 1, Store.history().size)
        assertEquals("标题", Store.history()[0].title)
        Store.toggleBookmark("书签名", "https://a.test/x")
        assertEquals(listOf("书签名"), Store.suggest("a.test/x").map { it.title })   // one entry per page, the bookmark first
    }

    @Test fun schemeFilterLetsWebSchemesLoadHandsContactLinksToAppsAndBlocksTheRest() {
        val a = BrowserKit.launch()
        a.go("https://127.0.0.1:9/")
        val web = a.curTab!!.web!!
        val c = web.sh.webViewClient
        // Web schemes match regardless of case. about:, data: and scheme-less URLs also stay in
        // the WebView, so the override returns false for each.
        for (u in listOf("https://x.test/", "HTTP://x.test/", "about:blank", "data:text/html,hi", "relative/path"))
            assertFalse(u, c.shouldOverrideUrlLoading(web, req(u)))
        // mailto is handed to another app through a started activity that carries the same URI as
        // data.
        assertTrue(c.shouldOverrideUrlLoading(web, req("mailto:a@x.test")))
        assertEquals("mailto:a@x.test", shadowOf(a).nextStartedActivity.dataString)
        // intent:, javascript: and file: links are consumed without starting anything, as the null
        // next activity shows.
        for (u in listOf("intent://x#Intent;end", "javascript:alert(1)", "file:///sdcard/a"))
            assertTrue(u, c.shouldOverrideUrlLoading(web, req(u)))
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
