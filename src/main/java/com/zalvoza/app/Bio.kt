/*
 * Profile bios: mine (pref "bio", set in MainActivity's settings, announced by ChatHub) and each peer's as it
 * arrived over chat (pref "bio_<id>"; ChatPage's bio strip).
 */
package com.zalvoza.app

object Bio {
    fun mine(): String = Link.prefs.getString("bio", "") ?: ""
    fun peer(id: String): String = Link.prefs.getString("bio_$id", "") ?: ""
    fun peerSave(id: String, text: String) { Link.prefs.edit().putString("bio_$id", text).apply() }
}
