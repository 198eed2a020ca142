/*
 * Holds one peer's id, name, pin, ip and port, and whether it is online.
 */
package com.zalvoza.app

class ChatPeer(val id: String, val name: String, val pin: String,
               val ip: String, val port: Int, val online: Boolean)
