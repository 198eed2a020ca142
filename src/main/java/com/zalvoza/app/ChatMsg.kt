/*
 * Holds one chat message with its delivery state and the retry state of its recall mirror, and
 * converts it to and from the JSON kept per conversation.
 */
package com.zalvoza.app

import org.json.JSONArray
import org.json.JSONObject

/** 一条消息，以 id 识别。 */
class ChatMsg(
    val id: String,
    var ts: Long,
    /** "me" / "peer"——逻辑侧语义。 */
    val from: String,
    /** "m" 文字 / "s" 表情包。 */
    val k: String,
    /** 文字内容。 */
    val x: String = "",
    /** 表情包所属包。 */
    val e: String = "",
    /** 表情包编码。 */
    val c: String = "",
    /** 表情包附带的图像列表；空=无。 */
    val bg: List<String> = emptyList(),
    var st: String = "sent",
    var tries: Int = 0,
    var lt: Long = 0,
    /** 撤回墓碑。 */
    val del: Boolean = false,
    /** 撤回镜像的送达状态（独立于原消息 st）。 */
    var dst: String = "",
    var dtries: Int = 0,
    var dlt: Long = 0,
    /** 未读标记。 */
    var ur: Boolean = false,
) {
    /**
     * True only when from is exactly "me"; any other value counts as a peer message.
     */
    val mine get() = from == "me"

    /** 序列化（含送达态）；撤回只留墓碑。 */
    fun toJson(): JSONObject {
        val o = JSONObject().put("id", id).put("ts", ts).put("from", from)
            .put("k", k).put("st", st).put("tries", tries).put("lt", lt)
        // A recalled message is saved as a tombstone that drops the text, sticker fields and
        // unread flag, so reloading it yields empty content with del set.
        if (del) {
            // 墓碑也落镜像的送达状态
            return o.put("del", true).put("dst", dst).put("dtries", dtries).put("dlt", dlt)
        }
        // ur is written only when set, and fromJson reads a missing key as false.
        if (ur) o.put("ur", true)
        // Any k other than "m" is stored as a sticker with e, c and bg.
        if (k == "m") o.put("x", x) else {
            o.put("e", e).put("c", c)
                .put("bg", JSONArray().also { a -> bg.forEach { a.put(it) } })
        }
        return o
    }

    companion object {
        fun fromJson(o: JSONObject): ChatMsg? {
            val id = o.optString("id", "")
            // Entries without an id give null, so callers must skip them.
            if (id.isEmpty()) return null
            val bgArray = o.optJSONArray("bg")
            val bg = ArrayList<String>().also { l ->
                if (bgArray != null) for (i in 0 until bgArray.length()) l.add(bgArray.optString(i))
            }
            return ChatMsg(id, o.optLong("ts", 0), o.optString("from", "peer"),
                o.optString("k", "m"), o.optString("x", ""), o.optString("e", ""),
                o.optString("c", ""), bg, o.optString("st", "sent"),
                o.optInt("tries", 0), o.optLong("lt", 0), o.optBoolean("del", false),
                o.optString("dst", ""), o.optInt("dtries", 0), o.optLong("dlt", 0),
                o.optBoolean("ur", false))
        }
    }
}
