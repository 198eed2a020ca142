/*
 * Finds installed apps that can play a media URL, open a web page or act as a download manager,
 * and launches them carrying the page's request headers. The query methods return App records
 * deduplicated by package, and the launch methods take those records back. launchPlayer targets
 * the resolved component with the MIME type that matched, while launchBrowser and launchDownloader
 * pin the intent to the package. Launches go through safeStart or their own try, so a missing or
 * refusing activity shows a toast instead of throwing. The fixed DOWNLOADERS list is shared: it is
 * excluded from player and browser results and is the only source of downloaders.
 */
package com.zalvoza.app.browser

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

object ExternalApps {

    class App(
        val pkg: String,
        val label: String,
        val icon: Drawable,
        val component: ComponentName?,
        val mime: String?,
    )

    /**
     * Matched by exact package name; this order is the order downloaders() returns.
     */
    private val DOWNLOADERS = listOf(
        "com.dv.adm", "com.dv.adm.pay",
        "idm.internet.download.manager.plus", "idm.internet.download.manager",
        "org.freedownloadmanager.fdm", "com.xunlei.downloadprovider", "com.gianlu.aria2app"
    )

    /** Players that can handle `url`, excluding this app and known downloaders. */
    fun players(ctx: Context, url: String, audio: Boolean, hls: Boolean): List<App> {
        val pm = ctx.packageManager
        /**
         * Only the path is checked, so "a.mpd?x=1" still counts as DASH; the match ignores case.
         */
        val path = Uri.parse(url).path.orEmpty()
        val isDash = path.endsWith(".mpd", true)
        /**
         * audio takes priority over hls, and hls over DASH; each extra type widens the query to
         * apps that register only for that streaming format.
         */
        val mimes = when {
            audio -> listOf("audio/*")
            hls -> listOf("video/*", "application/x-mpegURL", "application/vnd.apple.mpegurl")
            isDash -> listOf("video/*", "application/dash+xml")
            else -> listOf("video/*")
        }
        val seen = LinkedHashMap<String, App>()
        for (mime in mimes) {
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), mime)
            // A failing query yields nothing for this type rather than aborting the whole list.
            val matched = runCatching {
                @Suppress("DEPRECATION") pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)
            }.getOrDefault(emptyList())
            for (ri in matched) {
                val ai = ri.activityInfo ?: continue
                val pkg = ai.packageName
                if (pkg == ctx.packageName || pkg in DOWNLOADERS || pkg in seen) continue
                seen[pkg] = App(
                    pkg = pkg,
                    label = ri.loadLabel(pm).toString(),
                    icon = ri.loadIcon(pm),
                    component = ComponentName(pkg, ai.name),
                    mime = mime,
                )
            }
        }
        return seen.values.toList()
    }

    /** Installed web browsers (for "open link in…"). */
    fun browsers(ctx: Context): List<App> {
        val pm = ctx.packageManager
        // BROWSABLE with an http URI matches apps that open web links; MATCH_ALL returns every
        // match, not only default-category ones.
        val probe = Intent(Intent.ACTION_VIEW, Uri.parse("http://")).addCategory(Intent.CATEGORY_BROWSABLE)
        val matched = runCatching {
            @Suppress("DEPRECATION") pm.queryIntentActivities(probe, PackageManager.MATCH_ALL)
        }.getOrDefault(emptyList())
        val seen = LinkedHashMap<String, App>()
        for (ri in matched) {
            val ai = ri.activityInfo ?: continue
            val pkg = ai.packageName
            if (pkg == ctx.packageName || pkg in DOWNLOADERS || pkg in seen) continue
            // Browsers carry no component, so launchBrowser addresses them by package.
            seen[pkg] = App(pkg, ri.loadLabel(pm).toString(), ri.loadIcon(pm), null, null)
        }
        return seen.values.toList()
    }

    /** Installed download managers from the known list. */
    fun downloaders(ctx: Context): List<App> {
        val pm = ctx.packageManager
        val out = ArrayList<App>()
        for (pkg in DOWNLOADERS) {
            // getApplicationInfo throws NameNotFoundException for packages not installed, so only
            // installed ones reach the list.
            try {
                @Suppress("DEPRECATION")
                val info = pm.getApplicationInfo(pkg, 0)
                out.add(App(
                    pkg = pkg,
                    label = pm.getApplicationLabel(info).toString(),
                    icon = pm.getApplicationIcon(info),
                    component = null,
                    mime = null,
                ))
            } catch (_: PackageManager.NameNotFoundException) {
            }
        }
        return out
    }

    /** Attach UA / Referer / Cookie in both the flat `headers` extra and the legacy Bundle. */
    private fun withHeaders(i: Intent, ua: String?, referer: String?, cookie: String? = null): Intent {
        // Alternating name/value pairs, with a null value dropping its pair: ua "X", referer null,
        // cookie "c" gives ["User-Agent","X","Cookie","c"].
        val flat = ArrayList<String>()
        if (ua != null) { flat.add("User-Agent"); flat.add(ua) }
        if (referer != null) { flat.add("Referer"); flat.add(referer) }
        if (cookie != null) { flat.add("Cookie"); flat.add(cookie) }
        // Attached even when all three are null, as an empty array.
        i.putExtra("headers", flat.toTypedArray())
        val b = Bundle()
        if (ua != null) b.putString("User-Agent", ua)
        if (referer != null) b.putString("Referer", referer)
        if (cookie != null) b.putString("Cookie", cookie)
        i.putExtra("com.android.browser.headers", b)
        return i
    }

    /** Open a stream in a chosen player with headers. */
    fun launchPlayer(
        act: Activity,
        app: App,
        url: String,
        title: String,
        ua: String?,
        referer: String?,
        cookie: String? = null,
    ): Boolean {
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(url), app.mime ?: "video/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // An explicit component skips resolution; if that activity is gone, safeStart catches
        // ActivityNotFoundException and returns false.
        app.component?.let { i.component = it }
        i.putExtra("title", title)
        return safeStart(act, withHeaders(i, ua, referer, cookie))
    }

    /** Let the system show the full "open with" chooser. */
    fun chooseAnyPlayer(
        act: Activity,
        url: String,
        audio: Boolean,
        title: String,
        ua: String?,
        referer: String?,
        cookie: String? = null,
    ): Boolean {
        val i = Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.parse(url), if (audio) "audio/*" else "video/*")
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.putExtra("title", title)
        // The chooser lists every handler; the title and headers ride on the inner intent.
        val chooser = Intent.createChooser(withHeaders(i, ua, referer, cookie), "选择播放器")
        return safeStart(act, chooser)
    }

    /** Open a page URL in a chosen browser. */
    fun launchBrowser(act: Activity, app: App, url: String) {
        // setPackage limits resolution to that package but lets the system pick which of its
        // activities.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.pkg)
        safeStart(act, i)
    }

    /** Hand a stream URL to a download manager. Falls back to SEND if the VIEW intent fails. */
    fun launchDownloader(
        act: Activity,
        app: App,
        url: String,
        fileName: String,
        ua: String,
        referer: String?,
    ) {
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(app.pkg)
        // Preferred filename where the manager honours it.
        i.putExtra("com.android.extra.filename", fileName)
        // Its own try instead of safeStart, so ActivityNotFoundException can trigger the SEND
        // fallback; only the VIEW attempt carries headers and filename.
        try {
            act.startActivity(withHeaders(i, ua, referer))
        } catch (_: ActivityNotFoundException) {
            // Manager doesn't accept VIEW for this URL — deliver as plain text to it.
            val share = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, url)
                .setPackage(app.pkg)
            // The fallback's own failure is reported by safeStart's toast; its result is ignored.
            safeStart(act, share)
        } catch (_: SecurityException) {
            toast(act, "无法打开 ${app.label}")
        }
    }

    /** Generic share-sheet fallback. */
    fun shareLink(act: Activity, url: String) {
        val i = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url)
        safeStart(act, Intent.createChooser(i, "用其他应用下载 / 分享"))
    }

    /**
     * Returns true once startActivity returns, and false with a toast for the two caught
     * exceptions; any other exception propagates.
     */
    private fun safeStart(act: Activity, i: Intent): Boolean = try {
        act.startActivity(i); true
    } catch (_: ActivityNotFoundException) {
        toast(act, "没有可用的应用可以打开"); false
    } catch (_: SecurityException) {
        toast(act, "无法打开该应用"); false
    }

    private fun toast(ctx: Context, msg: String) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }
}
