/*
 * Records a peer's id, name, platform, address, port and seen value.
 */
package com.zalvoza.app

data class Peer(val id: String, val name: String, val platform: String, val ip: String, val port: Int, val seen: Long)
