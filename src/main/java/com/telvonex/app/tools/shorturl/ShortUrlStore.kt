/*
 * Stores short-URL history and settings in one private preferences file. History is kept as a
 * single JSON array string with short keys l, s, v and t, and every save replaces the whole array.
 * Reads tolerate bad data and fall back to defaults.
 */
package com.telvonex.app.tools.shorturl

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

class ShortUrlStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences("telvonex_shorturl", Context.MODE_PRIVATE)

    fun loadHistory(): List<HistoryItem> {
        val raw = prefs.getString(KEY_HISTORY, null) ?: return emptyList()
        // If the stored text is not a valid JSON array, the whole history loads as empty instead
        // of throwing.
        return runCatching {
            val array = JSONArray(raw)
            (0 until array.length()).mapNotNull { index ->
                val obj = array.optJSONObject(index) ?: return@mapNotNull null
                val longUrl = obj.optString("l")
                val shortUrl = obj.optString("s")
                // optString returns an empty string for a missing key, so an entry such as
                // {"l":"x"} with no short URL is dropped.
                if (longUrl.isBlank() || shortUrl.isBlank()) {
                    null
                } else {
                    HistoryItem(
                        longUrl = longUrl,
                        shortUrl = shortUrl,
                        service = obj.optString("v"),
                        time = obj.optLong("t"),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun saveHistory(items: List<HistoryItem>) {
        val array = JSONArray()
        items.forEach { item ->
            array.put(
                JSONObject()
                    .put("l", item.longUrl)
                    .put("s", item.shortUrl)
                    .put("v", item.service)
                    .put("t", item.time),
            )
        }
        prefs.edit().putString(KEY_HISTORY, array.toString()).apply()
    }

    fun loadService(): ServiceId {
        val saved = prefs.getString(KEY_SERVICE, null)
        // A missing or unrecognised name falls back to VGd, and that default is written back.
        val parsed = ServiceId.entries.firstOrNull { it.name == saved }
        if (parsed != null) return parsed
        prefs.edit().putString(KEY_SERVICE, ServiceId.VGd.name).apply()
        return ServiceId.VGd
    }

    fun saveService(service: ServiceId) {
        prefs.edit().putString(KEY_SERVICE, service.name).apply()
    }

    fun loadCustomTemplate(): String = prefs.getString(KEY_CUSTOM, "").orEmpty()

    fun saveCustomTemplate(template: String) {
        prefs.edit().putString(KEY_CUSTOM, template).apply()
    }

    /**
     * Auto-copy counts as on until it has been saved as off.
     */
    fun loadAutoCopy(): Boolean = prefs.getBoolean(KEY_AUTO_COPY, true)

    fun saveAutoCopy(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_AUTO_COPY, enabled).apply()
    }

    private companion object {
        const val KEY_HISTORY = "history"
        const val KEY_SERVICE = "service"
        const val KEY_CUSTOM = "custom_template"
        const val KEY_AUTO_COPY = "auto_copy"
    }
}
