/*
 * Keeps user scripts in shared preferences as one JSON array, reads each script's ==UserScript==
 * header into Meta, picks the enabled scripts that apply to a URL, and wraps each one in a
 * standalone JavaScript payload. init must run before anything that touches sp, because sp is
 * lateinit. The in-memory list is the working copy, and save rewrites the whole stored array after
 * a change. injections filters by the global switch, the per-script flag, the URL and the phase,
 * then build splices each script's code into TEMPLATE, which sets a per-script guard and GM
 * helpers before the code runs.
 */
package com.zalvoza.app.browser

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * 用户脚本（类 Tampermonkey）。
 * ==UserScript== 头解析、match/include/exclude 匹配、GM_* API 族与 promise 式
 * GM.* 子集。每次注入以 window[guard] 标志位做幂等闸。
 */
object Scripts {
    /**
     * START payloads carry the page origin, so a script injected for one origin stops early if it
     * runs in a frame or page of another origin.
     */
    const val START = 0 // 页面开始加载：仅 document-start 脚本，并限定来源
    const val END = 1   // 页面加载完成：全部匹配的启用脚本
    const val MAX_CHARS = 1_000_000

    private lateinit var sp: SharedPreferences
    /**
     * Makes init run once; later calls keep the list already loaded.
     */
    private var inited = false
    private val list = mutableListOf<Script>()

    fun init(ctx: Context) {
        if (inited) return
        inited = true
        sp = ctx.applicationContext.getSharedPreferences("scripts_store", Context.MODE_PRIVATE)
        val raw = sp.getString("list", null) ?: return
        // Any failure, such as malformed JSON or a missing id that getString rejects, clears the
        // whole list instead of keeping a partial load.
        try {
            val a = JSONArray(raw)
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                list.add(Script(
                    id = o.getString(""), label = o.optString(""), code = o.optString(""),
                    enabled = o.optBoolean("", true), time = o.optLong("")
                ))
            }
        } catch (_: Exception) { list.clear() }
    }

    /**
     * Meta is not stored; it is rebuilt from code when each Script is constructed on load.
     */
    private fun save() {
        val a = JSONArray()
        for (s in list) a.put(JSONObject()
            .put("", s.id).put("", s.label).put("", s.code)
            .put("", s.enabled).put("", s.time))
        sp.edit().putString("list", a.toString()).apply()
    }

    /**
     * Master switch, true by default; when false, countFor returns 0 and injections returns
     * nothing, whatever each script's own flag says.
     */
    var enabledAll: Boolean
        get() = sp.getBoolean("all_on", true)
        set(v) { sp.edit().putBoolean("all_on", v).apply() }

    class Meta(
        val name: String, val namespace: String, val version: String,
        val description: String, val matches: List<String>,
        val includes: List<String>, val excludes: List<String>, val runAt: String
    )

    class Script(
        val id: String, var label: String, var code: String, var enabled: Boolean, var time: Long
    ) {
        /**
         * Derived from code at construction, so any change to code must be followed by reparse or
         * matching keeps using the old header.
         */
        var meta: Meta = parseMeta(code)
        val name: String get() = meta.name.ifBlank { label }.ifBlank { "" }
        fun reparse() { meta = parseMeta(code) }
        val hasScope: Boolean get() = meta.matches.isNotEmpty() || meta.includes.isNotEmpty()
        fun matches(url: String): Boolean {
            if (!(url.startsWith("http://") || url.startsWith("https://"))) return false
            val noFrag = url.substringBefore('#')
            if (meta.excludes.any { globMatch(it, url) || globMatch(it, noFrag) }) return false
            if (!hasScope) return true // 脚本无作用域声明即对全部地址匹配
            if (meta.matches.any { matchPattern(it, noFrag) }) return true
            return meta.includes.any { globMatch(it, url) || globMatch(it, noFrag) }
        }
        fun scopeText(): String {
            val s = meta.matches + meta.includes
            if (s.isEmpty()) return ""
            val shown = s[0].removePrefix("*://").removePrefix("http://").removePrefix("https://")
            return if (s.size == 1) shown else shown + "" + s.size + ""
        }
    }

    // ---- CRUD ----
    fun all(): List<Script> = list.toList()

    /** 安装/更新：按 name+namespace 区分，同名且同 namespace 覆盖更新，否则新增。 */
    fun add(code: String, label: String): Pair<Script, Boolean> {
        val src = code.removePrefix("")
        val m = parseMeta(src)
        // Only a non-blank header name allows an update, so nameless scripts are always added as
        // new entries.
        val existing = if (m.name.isBlank()) null
        else list.firstOrNull { it.meta.name == m.name && it.meta.namespace == m.namespace }
        if (existing != null) {
            // The existing entry keeps its id, label and enabled flag; the returned true marks an
            // update rather than a new install.
            existing.code = src; existing.reparse(); existing.time = System.currentTimeMillis()
            save(); return existing to true
        }
        // New scripts get an 8-character id from a random UUID and go to the front of the list.
        val s = Script(UUID.randomUUID().toString().take(8),
            label.ifBlank { "" + (list.size + 1) }, src, true, System.currentTimeMillis())
        list.add(0, s); save(); return s to false
    }

    fun update(id: String, code: String, label: String) {
        // An unknown id is ignored without saving; a blank label keeps the old one.
        val s = list.firstOrNull { it.id == id } ?: return
        s.code = code.removePrefix("")
        if (label.isNotBlank()) s.label = label
        s.reparse(); s.time = System.currentTimeMillis(); save()
    }

    fun setEnabled(id: String, on: Boolean) { list.firstOrNull { it.id == id }?.enabled = on; save() }
    fun remove(id: String) { list.removeAll { it.id == id }; save() }

    /** 该地址会被注入多少个启用脚本。 */
    fun countFor(url: String?): Int {
        // Uses the same test as the END phase of injections, so the count equals the payloads
        // injected when loading finishes.
        if (url == null || !enabledAll) return 0
        return list.count { it.enabled && it.matches(url) }
    }

    // ---- 注入载荷：每个脚本一段完整 JS ----
    fun injections(url: String, phase: Int): List<String> {
        if (!enabledAll) return emptyList()
        // Only START payloads are locked to an origin; END payloads pass no origin and skip that
        // check.
        val origin = if (phase == START) originOf(url) else ""
        // The default run-at is document-idle, so scripts without a run-at line are injected only
        // at END.
        return list.filter { it.enabled && it.matches(url)
            && (phase == END || it.meta.runAt == "document-start") }
            .map { build(it, origin) }
    }

    private fun originOf(url: String): String {
        val u = Uri.parse(url)
        val s = u.scheme ?: return ""
        val h = u.host ?: return ""
        return s + "://" + h + if (u.port != -1) ":" + u.port else ""
    }

    // ---- 头解析 ----
    private val HEADER = Regex("//\\s*==UserScript==([\\s\\S]*?)//\\s*==/UserScript==")
    private val LINE = Regex("")

    /**
     * name, namespace, version and description keep their first value; match, include and exclude
     * lines accumulate; run-at keeps the last value, lowercased. Without a header every field is
     * blank, so the script has no scope and matches all http(s) URLs.
     */
    fun parseMeta(code: String): Meta {
        var name = ""; var namespace = ""; var version = ""; var description = ""
        var runAt = "document-idle"
        val matches = mutableListOf<String>(); val includes = mutableListOf<String>()
        val excludes = mutableListOf<String>()
        val hb = HEADER.find(code)?.groupValues?.get(1)
        if (hb != null) for (ln in hb.lines()) {
            val mr = LINE.matchEntire(ln) ?: continue
            val v = mr.groupValues[2]
            if (v.isEmpty()) continue
            // Keys are compared in lowercase, so header keys are case-insensitive.
            val k = mr.groupValues[1].lowercase()
            when (k) {
                "name" -> if (name.isEmpty()) name = v
                "namespace" -> if (namespace.isEmpty()) namespace = v
                "version" -> if (version.isEmpty()) version = v
                "description" -> if (description.isEmpty()) description = v
                "match" -> matches.add(v)
                "include" -> includes.add(v)
                "exclude", "exclude-match" -> excludes.add(v)
                "run-at" -> runAt = v.lowercase()
            }
        }
        return Meta(name, namespace, version, description, matches, includes, excludes, runAt)
    }

    // ---- 匹配：include/exclude 中 /…/ 为整串正则，否则分段转义后匹配 ----
    private fun globMatch(g: String, url: String): Boolean {
        return try {
            // A pattern wrapped in slashes is a case-insensitive regex that must match the entire
            // URL.
            if (g.length > 2 && g.startsWith("/") && g.endsWith("/")) {
                Regex(g.substring(1, g.length - 1), RegexOption.IGNORE_CASE).matches(url)
            } else {
                // 各段逐一转义，段间以 .* 连接
                val rx = g.split(*charArrayOf()).joinToString(".*") { Regex.escape(it) }
                Regex(rx, RegexOption.IGNORE_CASE).matches(url)
            }
        } catch (_: Exception) { false }
    }

    // scheme://host/path 通配
    private val MATCH = Regex("(\\*|https?)://([^/]*)(/.*)?")

    private fun matchPattern(p: String, url: String): Boolean {
        if (p == "<all_urls>") return true
        val m = MATCH.matchEntire(p) ?: return false
        val u = Uri.parse(url)
        val scheme = u.scheme ?: return false
        val host = u.host?.lowercase() ?: return false
        // @match 只认 http/https；* 表示两者皆可
        val sPat = m.groupValues[1]
        if (sPat == "*") { if (scheme != "http" && scheme != "https") return false }
        else if (sPat != scheme) return false
        val hPat = m.groupValues[2].lowercase()
        // For example, "*.example.com" accepts "example.com" and "m.example.com" via the suffix
        // ".example.com", but not "badexample.com".
        val hostOk = hPat == "*" || if (hPat.startsWith("*."))
            host == hPat.substring(2) || host.endsWith(hPat.substring(1))
        else host == hPat
        if (!hostOk) return false
        val pathQ = (u.encodedPath ?: "/").ifEmpty { "/" } + (u.encodedQuery?.let { "?$it" } ?: "")
        val pPath = m.groupValues[3].ifEmpty { "/" }
        val rx = pPath.split(*charArrayOf()).joinToString(".*") { Regex.escape(it) }
        return Regex(rx).matches(pathQ)
    }

    // ---- 注入载荷拼装 ----
    private fun build(s: Script, origin: String): String {
        // Becomes GM_info in the page; handler name and version are fixed values.
        val info = JSONObject()
            .put("scriptHandler", "SearchHub").put("version", "1.0")
            .put("script", JSONObject()
                .put("name", s.name).put("namespace", s.meta.namespace)
                .put("version", s.meta.version).put("description", s.meta.description))
        // Filling the two halves separately and inserting the code between them keeps any
        // placeholder text inside user code from being replaced.
        val parts = TEMPLATE.split("@@CODE@@")
        // The newline stops a trailing line comment in the script from swallowing the wrapper's
        // closing lines.
        return buildFill(s, origin, info, parts[0]) + s.code + "\n" + buildFill(s, origin, info, parts[1])
    }

    /** 模板段内的占位替换。 */
    private fun buildFill(s: Script, origin: String, info: JSONObject, seg: String): String {
        // quote turns id and origin into JS string literals; info goes in as an object literal.
        return seg.replace("", JSONObject.quote(s.id))
            .replace("@@ORIGIN@@", JSONObject.quote(origin))
            .replace("@@INFO@@", info.toString())
    }

    /**
     * The guard property lets each script run only once per window, even when it is injected at
     * both START and END. Stored values live in the page's localStorage under a per-script prefix,
     * so scripts do not see each other's keys. GM_xmlhttpRequest is built on fetch with
     * credentials included and reports headers as CRLF-separated lines. User code runs with this
     * bound to window, and its errors are logged with the script name instead of escaping.
     */
    private val TEMPLATE = """
(function(){
  var __id = @@ID@@, __origin = @@ORIGIN@@;
  var __guard = '__sh_script_' + __id;
  try {
    if (__origin && location.origin !== __origin) return;
    if (window[__guard]) return;
    Object.defineProperty(window, __guard, {value: 1, configurable: true});
  } catch (e) { return; }
  var unsafeWindow = window;
  var GM_info = @@INFO@@;
  var __ns = '__shgm_' + __id + ':';
  function GM_addStyle(css) {
    var s = document.createElement('style'); s.textContent = css;
    (document.head || document.documentElement).appendChild(s); return s;
  }
  function GM_getValue(k, d) { try { var v = localStorage.getItem(__ns + k); return v === null ? d : JSON.parse(v); } catch (e) { return d; } }
  function GM_setValue(k, v) { try { localStorage.setItem(__ns + k, JSON.stringify(v)); } catch (e) {} }
  function GM_deleteValue(k) { try { localStorage.removeItem(__ns + k); } catch (e) {} }
  function GM_listValues() {
    var r = [];
    try { for (var i = 0; i < localStorage.length; i++) { var k = localStorage.key(i); if (k.indexOf(__ns) === 0) r.push(k.slice(__ns.length)); } } catch (e) {}
    return r;
  }
  function GM_log() { try { console.log.apply(console, arguments); } catch (e) {} }
  function GM_openInTab(u) { window.open(u, '_blank'); }
  function GM_setClipboard(t) {
    function viaTextarea() {
      var a = document.createElement('textarea'); a.value = String(t); a.style.cssText = 'position:fixed;opacity:0';
      document.body.appendChild(a); a.select(); try { document.execCommand('copy'); } catch (e2) {} a.remove();
    }
    try { navigator.clipboard.writeText(String(t)).catch(viaTextarea); } catch (e) { viaTextarea(); }
  }
  function GM_registerMenuCommand() {}
  function GM_xmlhttpRequest(d) {
    var o = {method: d.method || 'GET', headers: d.headers || {}, credentials: 'include'};
    if (d.data != null) o.body = d.data;
    var ac = typeof AbortController !== 'undefined' ? new AbortController() : null;
    if (ac) o.signal = ac.signal;
    fetch(d.url, o).then(function (r) {
      return r.text().then(function (t) {
        var h = ''; r.headers.forEach(function (v, k) { h += k + ': ' + v + '\r\n'; });
        var res = {status: r.status, statusText: r.statusText, responseText: t, response: t, responseHeaders: h, finalUrl: r.url, readyState: 4};
        if (d.onload) d.onload(res);
      });
    }).catch(function (e) { if (d.onerror) d.onerror({error: String(e)}); });
    return {abort: function () { if (ac) ac.abort(); }};
  }
  var GM = {
    info: GM_info,
    getValue: function (k, d) { return Promise.resolve(GM_getValue(k, d)); },
    setValue: function (k, v) { GM_setValue(k, v); return Promise.resolve(); },
    deleteValue: function (k) { GM_deleteValue(k); return Promise.resolve(); },
    listValues: function () { return Promise.resolve(GM_listValues()); },
    setClipboard: GM_setClipboard,
    openInTab: GM_openInTab,
    addStyle: GM_addStyle,
    xmlHttpRequest: GM_xmlhttpRequest
  };
  try {
    (function () {
@@CODE@@
    }).call(window);
  } catch (e) { try { console.error('[脚本 ' + GM_info.script.name + ']', e); } catch (e2) {} }
})();
"""
}
