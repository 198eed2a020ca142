/*
 * Routes one tab's WebView navigation events into that tab's state, and into the visible UI only
 * when the tab is the activity's current one. A page load runs onPageStarted, which resets
 * per-page state and injects scripts with stage 0. Then onPageFinished injects again with stage 1,
 * records history and saves the tabs. doUpdateVisitedHistory covers URL changes made inside the
 * page. Scheme filtering decides what the WebView may load, a renderer crash rebuilds the tab on
 * the main thread, and resource requests are only inspected for media sniffing.
 */
package com.zalvoza.app.browser

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

/** 按标签页绑定的 WebViewClient，事件落到标签上，若是当前标签则刷新 UI */
class BrowserWebViewClient(private val tab: BrowserActivity.Tab, private val activity: BrowserActivity) : WebViewClient() {
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // pageUrl takes whatever arrives, even null, while url keeps its last non-null value, so
        // the tab always has an address to show or restore.
        tab.pageUrl = url; if (url != null) tab.url = url
        tab.pending = null
        // Clearing deskSent lets onProgressChanged inject the desktop patch again once this new
        // page reaches 25%.
        tab.loading = true; tab.error = null; tab.favicon = null; tab.deskSent = false
        activity.injectDesktop(view, tab)
        activity.injectScripts(view, tab, url, 0)
        tab.items.clear()
        // The info cache is dropped all at once after it passes 40 entries, which bounds its
        // growth across navigations.
        if (tab.infoCache.size > 40) tab.infoCache.clear()
        if (tab === activity.curTab) { activity.hideCustomView(); activity.closeFind(); activity.refreshErrorView(); activity.refreshSniff(); activity.updateChrome() }
    }
    override fun onPageFinished(view: WebView?, url: String?) {
        tab.loading = false
        activity.injectDesktop(view, tab)   // 兜底：加载完成后再注入一次
        activity.injectScripts(view, tab, url, 1)
        // The cache bypass applies to one load only; after it, the WebView goes back to default
        // caching.
        if (tab.bypassCache) { tab.bypassCache = false; view?.settings?.cacheMode = WebSettings.LOAD_DEFAULT }
        if (url != null && url != "about:blank") { tab.url = url
            // History is recorded only when onReceivedError set no error for this load; a missing
            // title is stored as an empty string.
            if (tab.error == null) Store.addHistory(view?.title ?: "", url) }
        if (tab === activity.curTab) activity.updateChrome()
        activity.saveTabs()
    }
    override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
        if (url != null) { tab.pageUrl = url; tab.url = url }
        if (tab === activity.curTab) activity.updateChrome()
    }
    override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
        // Subresource failures are ignored, so only a main-frame error replaces the page with the
        // error view.
        if (req?.isForMainFrame != true) return
        val desc = err?.description?.toString()
        if (desc != null && desc.contains("ERR_ABORTED")) return   // 主动中止的请求，忽略
        tab.error = activity.errorText(err?.errorCode ?: 0, desc)
        if (tab === activity.curTab) activity.refreshErrorView()
    }
    override fun shouldOverrideUrlLoading(view: WebView?, req: WebResourceRequest?): Boolean {
        val u = req?.url ?: return false
        // Lowercasing makes the match case-insensitive. A URL without a scheme is left to the
        // WebView, and any scheme not listed below is blocked by returning true.
        val scheme = u.scheme?.lowercase() ?: return false
        return when (scheme) {
            "http", "https", "about", "data", "blob" -> false
            "mailto", "tel", "sms", "geo" -> {
                // Contact and map links are handed to another app; if no app can handle one, the
                // link is dropped silently, and true keeps the WebView from loading it either way.
                try { activity.startActivity(Intent(Intent.ACTION_VIEW, u)) } catch (_: ActivityNotFoundException) {}
                true
            }
            else -> true
        }
    }
    // 返回 true 告诉系统应用已处理，避免整个 app 被杀
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // 只在回调里投递，销毁与重建延到主线程 post 里处理
        activity.handler.post {
            // The tab is found by WebView identity; if it was closed before this runs, the post
            // does nothing.
            val crashed = activity.tabs.find { it.web === view } ?: return@post
            val u = activity.tabUrl(crashed)
            // An empty address from tabUrl is stored as null, and the tab's per-page state is
            // cleared before its WebView is destroyed.
            crashed.url = u.ifEmpty { null }; crashed.loading = false; crashed.error = null; crashed.items.clear()
            val cur = crashed === activity.curTab
            activity.destroyWeb(crashed)
            if (cur) {
                activity.curTab = null
                activity.selectTab(crashed)   // 重新选中以重建 WebView
                // didCrash is false when the system killed the renderer rather than the renderer
                // crashing, which is why the two cases get different messages.
                activity.toast(if (detail?.didCrash() == true) "网页崩溃了，已重新加载" else "内存不足，网页已被系统回收，正在重新加载")
            }
        }
        return true
    }

    // 媒体地址嗅探，不拦截请求（返回 null）
    override fun shouldInterceptRequest(view: WebView?, req: WebResourceRequest?): WebResourceResponse? {
        val u = req?.url ?: return null
        // This runs on a WebView background thread, so the URL string is built here and addSniff
        // is posted to the UI thread; only the path is matched, never the query.
        if (activity.mediaRe.containsMatchIn(u.path ?: "")) { val s = u.toString(); activity.runOnUiThread { activity.addSniff(tab, s) } }
        return null
    }
}
