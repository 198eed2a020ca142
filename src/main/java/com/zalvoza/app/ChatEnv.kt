/*
 * Defines the host services a chat hub relies on: identity, the paired-peer list, per-peer and
 * unread JSON storage, dialing, notifications, and avatar, bio and name callbacks. Optional
 * members have empty or no-op defaults, so a host overrides only what it supports.
 */
package com.zalvoza.app

import java.io.IOException
import java.security.NoSuchAlgorithmException

/** 与宿主（[Link]/Android）的接缝；生产由 [ChatNet] 提供。
 *  时钟经 [now] 取得。 */
interface ChatEnv {
    val myId: String
    val myName: String
    /** 本端指纹。 */
    fun myPin(): String
    fun peers(): List<ChatPeer>
    /**
     * Returns one peer's saved conversation JSON, or null when nothing was stored; save writes the
     * same string back.
     */
    fun load(peerId: String): String?
    fun save(peerId: String, json: String)
    fun loadUnread(): String?
    fun saveUnread(json: String)
    @Throws(IOException::class)
    fun dial(p: ChatPeer): ChatDial
    fun notify(peerId: String, name: String, msg: ChatMsg)
    /** 我的头像（格式, 字节）；无则 null。 */
    @Throws(NoSuchAlgorithmException::class)
    fun myAvatar(): Pair<String, ByteArray>? = null
    /** 对端 [peerId] 的头像哈希（本地缓存的）；无则空串。 */
    fun peerAvatarHash(peerId: String): String = ""
    /** 收到/更新对端头像（写入本地缓存）。 */
    @Throws(IOException::class)
    fun onPeerAvatar(peerId: String, hash: String, data: ByteArray?) {}
    /** 简介：我声明的简介文本（可多行）；空串=无。 */
    fun myBio(): String = ""
    /** 收到/更新对端简介（写入本地）。 */
    fun onPeerBio(peerId: String, text: String) {}
    /** 对端改了昵称 → 更新本地配对记录。 */
    fun onPeerName(peerId: String, name: String) {}
    /** 本地 epoch 毫秒。 */
    fun now(): Long = System.currentTimeMillis()
    /** 会话表面该刷新（可能在后台线程，实现方自行投递到 UI 线程）。 */
    fun changed(peerId: String)
}
