/*
 * Holds the id, name, pin, port and IP list of a QrInfo.
 */
package com.zalvoza.app

class QrInfo(val id: String, val name: String, val pin: String, val port: Int, val ips: List<String>)
