/*
 * Connects one tab's WebView chrome events to that tab and to the activity. Progress, title and
 * icon update the tab's state, and the UI is refreshed only for the current tab. Script-opened
 * windows become new child tabs placed right after their opener, and such children may later close
 * themselves. Fullscreen video is hosted in the activity's root view. File-chooser requests go
 * through the activity's single pending callback, which the result for request code 11 must
 * complete.
 */
package com.zalvoza.app.browser

import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

/** 按标签页绑定的 WebChromeClient，事件落到标签上，若是当前标签则刷新 UI */
class BrowserWebChromeClient(private val tab: BrowserActivity.Tab, private val activity: BrowserActivity) : WebChromeClient() {
    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        // Loading is derived from progress alone, so a progress of 100 marks the tab idle even
        // before onPageFinished runs.
        tab.loading = newProgress < 100
        tab.progress = newProgress
        // 进度到 25% 时提前注入一次桌面补丁
        if (tab.desktop && !tab.deskSent && newProgress >= 25) { tab.deskSent = true; activity.injectDesktop(view, tab) }
        if (tab === activity.curTab) { activity.showProgress(newProgress); activity.updateActionIcon() }
    }
    override fun onReceivedTitle(view: WebView?, title: String?) { tab.title = title ?: "" }
    override fun onReceivedIcon(view: WebView?, icon: Bitmap?) { tab.favicon = icon }

    override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
        if (resultMsg == null) return false
        val transport = (resultMsg.obj as? WebView.WebViewTransport) ?: return false
        if (!isUserGesture) return false   // 弹窗拦截
        // At 30 or more tabs the window is refused by returning false, just like the other
        // rejections above.
        if (activity.tabs.size >= 30) { activity.toast("标签页太多了，请先关闭一些"); return false }
        // The child records its opener's id, which onCloseWindow checks before letting the page
        // close it, and inherits the opener's desktop mode.
        val nt = BrowserActivity.Tab(activity.nextTabId++).apply { parentId = tab.id; onHome = false; desktop = tab.desktop }
        nt.web = activity.createWebView(nt)
        // indexOf gives -1 if the opener has left the list, which makes idx 0; that case appends
        // the child at the end rather than the front.
        val idx = activity.tabs.indexOf(tab) + 1
        activity.tabs.add(if (idx > 0) idx else activity.tabs.size, nt)
        transport.webView = nt.web
        // The new WebView must be set in the transport before sendToTarget, because that message
        // is how WebView attaches the popup's content to it.
        resultMsg.sendToTarget()
        activity.selectTab(nt)
        return true
    }

    override fun onCloseWindow(window: WebView?) {
        val t = activity.tabs.find { it.web === window } ?: return
        // A tab with a negative parentId is never closed by its page; otherwise closing is posted
        // instead of running inside the callback.
        if (t.parentId < 0L) return
        activity.handler.post { activity.closeTab(t) }
    }

    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // A null view, or a second fullscreen request while one is already showing, is declined at
        // once by telling the callback the view was hidden.
        if (view == null || activity.customView != null) { callback?.onCustomViewHidden(); return }
        activity.customView = view; activity.customCallback = callback
        view.setBackgroundColor(Color.BLACK)
        activity.root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        activity.setImmersiveChrome(true)
        activity.updateBall()   // 刷新悬浮球
    }

    override fun onHideCustomView() { activity.hideCustomView() }

    override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams?): Boolean {
        // Any earlier chooser that was never answered is completed with null first, so that page
        // is not left waiting.
        activity.fileCb?.onReceiveValue(null); activity.fileCb = filePathCallback
        val intent = fileChooserParams?.createIntent() ?: run { activity.fileCb = null; return false }
        // If starting the chooser fails, the callback is answered with null and cleared, so the
        // page's file input is not left pending.
        return try { activity.startActivityForResult(intent, 11); true } catch (_: Exception) {
            activity.fileCb?.onReceiveValue(null); activity.fileCb = null; false
        }
    }
}
