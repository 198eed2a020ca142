/*
 * What ChatEnv.dial hands the chat hub: the dialed link and the two handshake nonces of its session.
 */
package com.zalvoza.app

class ChatDial(val link: ChatLink, val serverNonce: String, val clientNonce: String)
