/*
 * Wraps the private SharedPreferences file "telvonex". init must run before any property is used,
 * because sp is lateinit and reading it earlier throws. Writes go through apply(), which does not
 * block the caller.
 */
package com.telvonex.app.core

import android.content.Context
import android.content.SharedPreferences

// ============================================================
//                          偏好持久化
// ============================================================
object Prefs {
    private lateinit var sp: SharedPreferences
    fun init(ctx: Context) {
        // Every init also deletes the listed obsolete keys, and removing a key that is absent has
        // no effect.
        sp = ctx.getSharedPreferences("telvonex", Context.MODE_PRIVATE)
        // 清除不再使用的键（cookie/代理/中继/镜像等）。
        sp.edit()
            .remove("douyinCookie").remove("proxy").remove("relayUrl").remove("relayKey")
            .remove("biliCookie").remove("ghMirrors").remove("lastEngineUpdate")
            .apply()
    }
    /**
     * The ?: d keeps the result non-null even if getString returns null.
     */
    private fun str(k: String, d: String = ""): String = sp.getString(k, d) ?: d
    private fun put(k: String, v: String) = sp.edit().putString(k, v).apply()
    /** 自动识别剪贴板链接的开关，默认开启。 */
    var autoPaste: Boolean
        get() = sp.getBoolean("autoPaste", true)
        set(v) = sp.edit().putBoolean("autoPaste", v).apply()

    // 已完成的下载任务（JSON 数组字符串）
    var doneTasks: String
        get() = str("doneTasks", "[]"); set(v) = put("doneTasks", v)
}
