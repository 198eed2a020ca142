/*
 * Callback interface that receives one session's packets and its close notification with a reason.
 */
package com.zalvoza.app

/**
 * 单一 session 的上层数据处理器。
 */
interface SessionHandler {
    fun onPacket(s: Session, p: Pkt)
    fun onClosed(s: Session, reason: String)
}
