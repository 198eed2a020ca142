/*
 * Keeps bookmarks and browsing history as in-memory lists mirrored to private SharedPreferences as
 * JSON arrays. init must run before any other call, because it opens the preferences and loads
 * both lists. Every change rewrites the whole list for its key. Bookmark and history lookups
 * compare URLs through norm, so fragment and trailing-slash variants count as one page.
 */
package com.zalvoza.app.browser

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bookmarks + history kept in SharedPreferences.
 * - Bookmarks: user-pinned pages.
 * - History: every visited http(s) page, most-recent first, de-duplicated by
 *   consecutive URL, capped at [MAX_HISTORY].
 */
object Store {

    /**
     * Upper bound on history entries; addHistory drops the oldest beyond it.
     */
    private const val MAX_HISTORY = 500

    private lateinit var sp: SharedPreferences
    /**
     * Makes repeat init calls no-ops so the lists are not loaded twice.
     */
    private var inited = false

    class Entry(val title: String, val url: String, val time: Long)

    private val marks = ArrayList<Entry>()
    private val hist = ArrayList<Entry>()

    fun init(ctx: Context) {
        if (inited) return
        inited = true
        sp = ctx.applicationContext.getSharedPreferences("browser_store", Context.MODE_PRIVATE)
        read("marks", marks)
        read("hist", hist)
        // Seed a few default bookmarks on first run.
        if (!sp.getBoolean("seeded", false)) {
            val seed = listOf(
                "哔哩哔哩" to "https://m.bilibili.com",
                "知乎" to "https://www.zhihu.com",
                "微博" to "https://m.weibo.cn",
                "YouTube" to "https://m.youtube.com",
                "GitHub" to "https://github.com",
                "维基百科" to "https://zh.wikipedia.org",
                "豆瓣" to "https://m.douban.com",
                "淘宝" to "https://m.taobao.com"
            )
            var t = System.currentTimeMillis()
            // t-- gives each seed a timestamp one millisecond older than the one before, so time
            // order matches list order.
            for ((title, url) in seed) marks += Entry(title, url, t--)
            // Set once, so seeds never return after the user deletes them.
            sp.edit().putBoolean("seeded", true).apply()
            write("marks", marks)
        }
    }

    private fun read(key: String, out: MutableList<Entry>) {
        // A missing key leaves the list empty; a parse error clears any entries already appended.
        val raw = sp.getString(key, null) ?: return
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                out += Entry(o.optString("t"), o.getString("u"), o.optLong("ts"))
            }
        } catch (_: Exception) { out.clear() }
    }

    private fun write(key: String, list: List<Entry>) {
        val a = JSONArray()
        for (e in list) a.put(JSONObject().put("t", e.title).put("u", e.url).put("ts", e.time))
        sp.edit().putString(key, a.toString()).apply()
    }

    // ---- Bookmarks ----

    fun bookmarks(): List<Entry> = ArrayList(marks)

    fun isBookmarked(url: String?): Boolean =
        url != null && marks.any { norm(it.url) == norm(url) }

    fun toggleBookmark(title: String, url: String): Boolean {
        val i = marks.indexOfFirst { norm(it.url) == norm(url) }
        return if (i >= 0) {
            marks.removeAt(i)
            write("marks", marks); false
        } else {
            // New bookmarks go first; a blank title falls back to the URL.
            marks.add(0, Entry(title.ifBlank { url }, url, System.currentTimeMillis()))
            write("marks", marks); true
        }
    }

    fun removeBookmark(url: String) {
        marks.removeAll { norm(it.url) == norm(url) }
        write("marks", marks)
    }

    // ---- History ----

    fun history(): List<Entry> = ArrayList(hist)

    fun addHistory(title: String, url: String) {
        if (!url.startsWith("http")) return
        val now = System.currentTimeMillis()
        val head = hist.firstOrNull()
        // Only the newest entry is compared, so revisiting an older page adds a fresh entry rather
        // than moving the old one.
        if (head != null && norm(head.url) == norm(url)) {
            hist[0] = Entry(title.ifBlank { head.title }, url, now) // refresh title/time
        } else {
            hist.add(0, Entry(title.ifBlank { url }, url, now))
            // Trims from the tail, the oldest end.
            while (hist.size > MAX_HISTORY) hist.removeAt(hist.size - 1)
        }
        write("hist", hist)
    }

    /**
     * Entry is not a data class, so remove matches by identity; history() copies hold the same
     * objects, so its entries work here.
     */
    fun removeHistory(e: Entry) { hist.remove(e); write("hist", hist) }
    fun clearHistory() { hist.clear(); write("hist", hist) }

    /** Bookmarks and history entries whose title or URL contains [q], unique by URL. */
    fun suggest(q: String, limit: Int = 6): List<Entry> {
        val key = q.trim().lowercase()
        if (key.isEmpty()) return emptyList()
        val seen = HashSet<String>()
        val out = ArrayList<Entry>()
        // Bookmarks come first, so for a shared URL the bookmark entry wins.
        for (e in (marks + hist)) {
            if (out.size >= limit) break
            if (!(e.title.lowercase().contains(key) || e.url.lowercase().contains(key))) continue
            if (seen.add(norm(e.url))) out.add(e)
        }
        return out
    }

    private fun norm(u: String): String = u.substringBefore('#').trimEnd('/')
}
