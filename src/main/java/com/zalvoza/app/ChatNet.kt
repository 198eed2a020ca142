/*
 * Wires one process-wide ChatHub to the real network layer and Android services. start builds the
 * hub with a ChatEnv backed by Link, preferences, Avatar and Bio. It then hooks up file transfer,
 * clipboard sync, games and voice, and launches a one-second tick thread. Outbound sessions from
 * dial wait in pendingDial until the hub reports attachment through onAttached, while inbound
 * sessions enter through onIncoming. Both paths pair a HubSessionHandler with the hub's Conn, so the
 * session's packets and closes reach onFrame and onClosed.
 */
package com.zalvoza.app

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/** 生产接线：把 ChatHub 装到 Link 的真实底座上（单例，一个进程一个 hub）。
 *  表面刷新一律 post 到主线程。 */
object ChatNet {

    /**
     * Assigned once in start, and reading it earlier throws; onIncoming calls start first for this
     * reason.
     */
    lateinit var hub: ChatHub private set
    private var started = false
    private val ui = Handler(Looper.getMainLooper())

    /** 表面刷新通知（已在主线程）：参数=相关 peerId。 */
    @Volatile var onChange: ((String) -> Unit)? = null

    // 出站拨号得到的 Session（待 hub 附着）；Conn ↔ HubSessionHandler 关联
    private val pendingDial = ConcurrentHashMap<ChatLink, Session>()
    private val handlers = ConcurrentHashMap<ChatHub.Conn, HubSessionHandler>()

    /**
     * Synchronized together with the started flag, so only the first caller builds the hub and
     * later calls return at once.
     */
    @Synchronized
    fun start() {
        if (started) return
        started = true
        hub = ChatHub(object : ChatEnv {
            override val myId get() = Link.id
            override val myName get() = Link.name
            override fun myPin() = Link.pin
            // Every paired device becomes a ChatPeer. A live address from Link.peers overrides the
            // stored one, and the last flag is true only when the peer is present in that map.
            override fun peers(): List<ChatPeer> {
                val peers = Link.peers
                return Link.pairs().map { p ->
                    val pl = peers[p.id]
                    ChatPeer(p.id, p.name, p.pin, pl?.ip ?: p.ip, pl?.port ?: p.port, pl != null)
                }
            }
            override fun load(peerId: String) = Link.prefs.getString("chat_$peerId", null)
            override fun save(peerId: String, json: String) {
                Link.prefs.edit().putString("chat_$peerId", json).apply()
            }
            override fun loadUnread() = Link.prefs.getString("chat_unread", null)
            override fun saveUnread(json: String) { Link.prefs.edit().putString("chat_unread", json).apply() }
            @Throws(IOException::class)
            override fun dial(p: ChatPeer): ChatDial {
                val s = Session.connect(p.ip, p.port, p.pin, "chat", Link.name)
                // A peer below version 2 or without the chat capability gets its session closed,
                // and dialing fails with an IOException.
                if (s.peerVer < 2 || !s.peerCaps.contains("chat")) {
                    s.close("对方版本不支持聊天"); throw IOException("对方版本不支持聊天")
                }
                // An empty peer id skips this check; a different non-empty id means another device
                // answered at that address.
                if (s.peerId.isNotEmpty() && s.peerId != p.id) {
                    s.close("设备不符"); throw IOException("设备不符")
                }
                val link = SessLink(s)
                // The session is parked until the hub attaches the returned link, and onAttached
                // then starts reading from it.
                pendingDial[link] = s
                return ChatDial(link, s.hsNonce, s.hsCn)
            }
            @Throws(NoSuchAlgorithmException::class)
            override fun myAvatar() = Avatar.mine(Link.app)
            override fun peerAvatarHash(peerId: String) = Avatar.peerHash(Link.app, peerId)
            @Throws(IOException::class)
            override fun onPeerAvatar(peerId: String, hash: String, data: ByteArray?) =
                Avatar.peerSave(Link.app, peerId, hash, data)
            override fun myBio() = Bio.mine()
            override fun onPeerBio(peerId: String, text: String) = Bio.peerSave(peerId, text)
            override fun onPeerName(peerId: String, name: String) = Link.renamePeer(peerId, name)
            override fun changed(peerId: String) { ui.post { onChange?.invoke(peerId) } }
            override fun notify(peerId: String, name: String, msg: ChatMsg) {
                // Notification is skipped only when the hub is viewing this peer and a foreground
                // listener exists.
                if (hub.viewing == peerId && Link.listener != null) return // 正看着该会话且有前台监听：不通知
                val text = if (msg.k == "s") "[表情包] ${msg.e} ${msg.c}" else msg.x
                Notice.chat(peerId, name, text)
            }
        })
        FileXfer.restore()          // 文件传输：恢复未完成的接收
        hub.onFileRecall = { pid, fid -> FileXfer.recallIncoming(pid, fid) } // 对端撤回→停收
        // ---- 剪贴板同步：开关=clip_sync 首选项 ----
        try {
            val cm = Link.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
            var lastLocal = ""     // 本地读到并已发出的最近一份文本（去重）
            var lastRemote = ""    // 最近一份从对端收到并写入本机的文本（防回送）
            // clip_sync defaults to true, so sync stays on until turned off; while it is off, the
            // provider yields null.
            hub.clipProvider = { if (Link.prefs.getBoolean("clip_sync", true)) localClipText(cm) else null }
            hub.clipSink = { _, text ->        // 收到对端剪贴板：写入本机并记下
                if (Link.prefs.getBoolean("clip_sync", true) && text.length > 0) {
                    lastRemote = text
                    // lastRemote is set before the clip is written on the main thread, so the
                    // change listener it triggers treats the text as remote.
                    ui.post { try { cm.setPrimaryClip(ClipData.newPlainText("瞬流", text)) } catch (_: Exception) {} }
                }
            }
            cm.addPrimaryClipChangedListener {
                if (!Link.prefs.getBoolean("clip_sync", true)) return@addPrimaryClipChangedListener
                val t = localClipText(cm) ?: return@addPrimaryClipChangedListener
                // For example, text A arrives from a peer and is written locally, and the listener
                // then fires with A. A matches lastRemote, so it is not sent back, and copying A
                // again is skipped the same way.
                if (t == lastRemote || t == lastLocal) return@addPrimaryClipChangedListener // 对端搬来的或已发过的不回送
                lastLocal = t
                hub.sendClip(t)
            }
        } catch (_: Exception) {} // 无剪贴板服务环境 — 静默跳过
        Gomoku.install() // 注册五子棋监听
        VoiceCall.install() // 注册语音通话监听
        // Only links still in pendingDial are started here, so inbound links, already started in
        // onIncoming, are not started twice.
        hub.onAttached = { c ->            // 出站：拨号得到的会话被 hub 附着后开始收包
            pendingDial.remove(c.link)?.let { s ->
                val h = HubSessionHandler { hub }; h.conn = c; handlers[c] = h
                s.start(h)
            }
        }
        // Exceptions from tick are swallowed so the loop keeps running, and as a daemon the thread
        // does not keep the process alive.
        thread(name = "chat-tick", isDaemon = true) { // 每秒驱动 hub.tick
            while (true) {
                try { Thread.sleep(1000) } catch (_: InterruptedException) {}
                try { hub.tick() } catch (_: Exception) {}
            }
        }
    }

    /** 读本机剪贴板首条文本；空/无文本返 null。 */
    private fun localClipText(cm: ClipboardManager): String? = try {
        val clip = cm.primaryClip
        if (clip != null && clip.itemCount > 0) clip.getItemAt(0).coerceToText(Link.app)?.toString()?.takeIf { it.isNotEmpty() } else null
    } catch (_: Exception) { null }
    fun onIncoming(se: Session) {                 // 入站：校验配对与版本后交 hub 附着
        try {
            start()
            val paired = Link.pairs().firstOrNull { it.id == se.peerId }
            // Rejected unless the peer is version 2 or newer with the chat capability, both the
            // handshake value and the client nonce are non-empty, and the sender is in the local
            // pair list.
            if (se.peerVer < 2 || !se.peerCaps.contains("chat") || se.hsCn.isEmpty()
                || se.clientNonce.isEmpty() || paired == null) {
                se.reject("聊天需要双方已互相配对且使用新版")
                return
            }
            se.accept()
            val link = SessLink(se)
            val h = HubSessionHandler { hub }
            val c = hub.attach(link, ChatHub.Meta(
                peerId = paired.id, isClient = false,
                serverNonce = se.hsNonce, clientNonce = se.hsCn,
                // pin = 本端指纹 : 对端指纹（与拨号端的 被叫:主叫 相同）
                pin = Link.pin + ":" + paired.pin, peerName = paired.name,
            ))
            // conn is set before se.start, so the handler forwards every packet the session
            // delivers.
            h.conn = c; handlers[c] = h
            se.start(h)
        } catch (_: Exception) {
            try { se.close("聊天握手失败") } catch (_: Exception) {}
        }
    }

    /**
     * hubRef is a function, so the hub is looked up on each event rather than captured when the
     * handler is built.
     */
    internal class HubSessionHandler(val hubRef: () -> ChatHub) : SessionHandler {
        @Volatile var conn: ChatHub.Conn? = null
        override fun onPacket(s: Session, p: Pkt) { conn?.let { hubRef().onFrame(it, p.type, p.payload) } }
        override fun onClosed(s: Session, reason: String) { conn?.let { handlers.remove(it); hubRef().onClosed(it) } }
    }

    /** 把已握手的 Session 包成一条逻辑链路。 */
    internal class SessLink(val se: Session) : ChatLink {
        override fun send(type: Int, payload: ByteArray) {
            // Allocates a packet sized for the payload and copies the payload in starting at
            // offset 16.
            val f = P.newPkt(type, 0, 0L, payload.size)
            System.arraycopy(payload, 0, f, 16, payload.size)
            se.sendHi(f)
        }
        override fun close(reason: String) = se.close(reason)
        /** 高优先发送队列的积压。 */
        override fun backlog(): Long = se.hiQueued()
    }
}
