/*
 * Frame transport a chat hub writes through; backlog lets callers throttle.
 */
package com.zalvoza.app

/** 逻辑链路：ChatHub 只经它收发帧。 */
interface ChatLink {
    /** 发送一帧。 */
    fun send(type: Int, payload: ByteArray)
    fun close(reason: String)
    /** 积压深度：文件分块据此节流；默认 0。 */
    fun backlog(): Long = 0L
}
