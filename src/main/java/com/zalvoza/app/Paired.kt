/*
 * One paired device as Link stores it: id, name, platform, primary address and port, the pairing
 * PIN, protocol version and extra addresses.
 */
package com.zalvoza.app

data class Paired(val id: String, val name: String, val platform: String, val ip: String, val port: Int,
                  val pin: String, val ver: Int, val ips: List<String>)
