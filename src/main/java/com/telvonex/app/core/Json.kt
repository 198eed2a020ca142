/*
 * Null-tolerant readers for org.json trees. jget walks a dot path through objects and arrays, and
 * the typed wrappers convert its result, falling back to a default instead of throwing when a
 * segment is missing, out of range or JSON null. findKey runs a bounded depth-first search for a
 * key anywhere in the tree, and the JSONArray extensions keep only the elements of one type.
 */
package com.telvonex.app.core

import org.json.JSONArray
import org.json.JSONObject

// ============================================================
//                    JSON 取值辅助（空容错）
//  --------------------------------------------------------
//  用点路径取嵌套字段，任何一环缺失/为空都返回默认值而不是抛异常。
// ============================================================

/** 点路径取值；数组段用下标数字（如 "data.1.url"）。 */
fun jget(root: Any?, path: String): Any? {
    var cur: Any? = root
    // Each segment is used as a key for objects or as a decimal index for arrays, so "data.1.url"
    // reads data, then element 1, then its url.
    for (seg in path.split('.')) {
        cur = when (cur) {
            is JSONObject -> if (cur.has(seg)) cur.get(seg) else return null
            is JSONArray -> {
                // A non-numeric, negative or out-of-range index ends the walk with null rather
                // than throwing.
                val idx = seg.toIntOrNull() ?: return null
                if (idx < 0 || idx >= cur.length()) return null
                cur.get(idx)
            }
            else -> return null
        }
        // JSON null inside the tree is reported as plain null, so callers cannot tell a missing
        // field from a null one.
        if (cur == JSONObject.NULL) return null
    }
    return cur
}

/**
 * A missing value becomes "", and numbers, booleans or nested containers come back as their
 * toString() text.
 */
fun jstr(root: Any?, path: String): String = when (val v = jget(root, path)) {
    null -> ""
    is String -> v
    else -> v.toString()
}

/**
 * Numbers are truncated by toLong(), so 3.9 gives 3. Numeric strings are parsed, and anything else
 * gives def. jint and jdouble follow the same pattern.
 */
fun jlong(root: Any?, path: String, def: Long = 0L): Long = when (val v = jget(root, path)) {
    is Number -> v.toLong()
    is String -> v.toLongOrNull() ?: def
    else -> def
}

fun jint(root: Any?, path: String, def: Int = 0): Int = when (val v = jget(root, path)) {
    is Number -> v.toInt()
    is String -> v.toIntOrNull() ?: def
    else -> def
}

fun jdouble(root: Any?, path: String, def: Double = 0.0): Double = when (val v = jget(root, path)) {
    is Number -> v.toDouble()
    is String -> v.toDoubleOrNull() ?: def
    else -> def
}

fun jarr(root: Any?, path: String): JSONArray? = jget(root, path) as? JSONArray

fun jobj(root: Any?, path: String): JSONObject? = jget(root, path) as? JSONObject

/** 在任意嵌套里按键名深搜第一个非空值（最深 14 层）。 */
fun findKey(node: Any?, key: String, depth: Int = 0): Any? {
    // Depth counts container levels below the starting node, and any branch deeper than 14 is
    // abandoned.
    if (depth > 14) return null
    when (node) {
        is JSONObject -> {
            // A non-null key at this level wins over nested ones. Otherwise children are searched
            // depth-first in iteration order, and the first non-null hit is returned.
            if (node.has(key) && node.get(key) != JSONObject.NULL) return node.get(key)
            val it = node.keys()
            while (it.hasNext()) {
                val r = findKey(node.opt(it.next()), key, depth + 1)
                if (r != null) return r
            }
        }
        is JSONArray -> {
            for (i in 0 until node.length()) {
                val r = findKey(node.opt(i), key, depth + 1)
                if (r != null) return r
            }
        }
    }
    return null
}

fun JSONArray.objects(): List<JSONObject> {
    val out = ArrayList<JSONObject>()
    // Non-object elements are dropped, so the list can be shorter than the array.
    for (i in 0 until length()) optJSONObject(i)?.let { out.add(it) }
    return out
}

fun JSONArray.strings(): List<String> {
    val out = ArrayList<String>()
    for (i in 0 until length()) (opt(i) as? String)?.let { out.add(it) }
    return out
}

// Receiver forms of the path readers above (KuaishouParser reads photo.jstr("caption") and the like).
fun JSONObject.jstr(path: String): String = jstr(this, path)
fun JSONObject.jlong(path: String, def: Long = 0L): Long = jlong(this, path, def)
fun JSONObject.jobj(path: String): JSONObject? = jobj(this, path)
fun JSONObject.jarr(path: String): JSONArray? = jarr(this, path)
