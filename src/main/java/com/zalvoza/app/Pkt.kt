/*
 * Holds one packet; json parses its payload bytes as UTF-8 JSON text.
 */
package com.zalvoza.app

import org.json.JSONObject

class Pkt(val type: Int, val flags: Int, val pts: Long, val payload: ByteArray) {
    fun json(): JSONObject = JSONObject(String(payload, Charsets.UTF_8))
}
