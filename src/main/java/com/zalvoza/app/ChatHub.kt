/*
 * Runs private chat with each peer over encrypted links. attach, or a background dial, creates a
 * Conn that immediately sends its ephemeral public key in frame 48. When the peer's key arrives,
 * onFrame derives session keys; after that it decrypts frame 49 into text and control messages,
 * and frames 50 and 51 into audio and video. Outgoing messages are appended to a cached per-peer
 * list, saved through env, and resent by flush on the best ready link. tick times out handshakes,
 * redials, and fails stale messages. Every public entry point takes the single lock, and the
 * private helpers assume it is already held.
 */
package com.zalvoza.app

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/** 私密聊天核心引擎。线程安全；网络、存储、通知经 [ChatEnv] 注入。 */
class ChatHub(private val env: ChatEnv) {

    /**
     * Handshake inputs for one link. The nonces and pin go into session derivation. isClient
     * chooses which id ranks the link in bestConn. peerName is the notification title used when
     * the peer is not in env.peers().
     */
    class Meta(val peerId: String, val isClient: Boolean, val serverNonce: String,
               val clientNonce: String, val pin: String, val peerName: String)

    /**
     * State of one link. t is env.now() at creation and drives both the key timeout in tick and
     * the newest-wins tie-break in bestConn. Counters and keys belong to this Conn only, so every
     * new link starts them fresh.
     */
    class Conn(val link: ChatLink, val meta: Meta, val eph: ChatCrypto.Eph, val t: Long) {
        /**
         * Set by the first frame 48, so a second key frame is ignored instead of deriving the keys
         * again.
         */
        var gotKey = false
        /**
         * Becomes true only after key derivation. Frames 49–51 arriving before that close the
         * link, and bestConn skips links that are not ready.
         */
        var ready = false
        var closed = false
        var tx: ByteArray? = null      // 发送密钥
        var rx: ByteArray? = null      // 接收密钥
        /**
         * Incremented before each seal, so the first sealed frame on a link carries 1.
         */
        var txCtr = 0L
        /**
         * Replaced by the counter returned from open/openBin after each accepted frame, and passed
         * into the next open call.
         */
        var rxCtr = 0L
        /**
         * Chunk slots of the avatar transfer in progress, indexed by the i of each avd. They are
         * reallocated whenever a different n arrives.
         */
        var avParts: Array<ByteArray?>? = null // 头像接收分片
        var avN = 0
        var avGot = 0
        /**
         * Hash from the latest avh that triggered a request. avd chunks carrying any other hash
         * are dropped.
         */
        var avWant: String? = null
        /**
         * Running byte total of the received chunks, checked against the 31457280-byte cap.
         */
        var avSize = 0

        val peerId: String get() = meta.peerId
        val isClient: Boolean get() = meta.isClient
    }

    private val lock = Any()
    /**
     * Per-peer lists loaded lazily by msgs. The same list objects are changed in place and then
     * written back by persist.
     */
    private val cache = HashMap<String, ArrayList<ChatMsg>>()
    /**
     * Holds only positive counts; setUnread removes entries that reach zero and saves the whole
     * map.
     */
    private val unread = HashMap<String, Int>()
    /**
     * A peer can have several links at once, for example when both sides dial. killLocked and
     * onClosed remove closed ones.
     */
    private val conns = HashMap<String, ArrayList<Conn>>()
    /**
     * Peers with a dial thread in flight; blocks a second dial until that thread finishes.
     */
    private val dialing = HashSet<String>()
    /**
     * Start time of the last dial per peer. recall, recallFile and retry remove the entry so
     * ensureConnLocked can redial at once.
     */
    private val lastDial = HashMap<String, Long>()
    /**
     * Peers that tick must revisit because they hold own messages with st "sending" or undelivered
     * recalls.
     */
    private val pending = HashSet<String>()
    /**
     * Last sas from key derivation per peer; sas() exposes it only while a ready link exists.
     */
    private val sasOf = HashMap<String, String>()

    /** 语音/视频回调。 */
    interface VoiceSink {
        fun onSignal(peerId: String, op: String, vid: Boolean)
        fun onAudio(peerId: String, buf: ByteArray)
        fun onVideo(peerId: String, buf: ByteArray)
    }
    /** 游戏信令回调。 */
    interface GameSink { fun onSignal(peerId: String, m: ChatCrypto.Plain) }

    /**
     * These callbacks are invoked from onFrame while the lock is held.
     */
    @Volatile var voice: VoiceSink? = null
    @Volatile var game: GameSink? = null
    /** 收到对方撤回请求时回调（对方 id, 消息 id）。 */
    @Volatile var onFileRecall: ((String, String) -> Unit)? = null
    /**
     * Receives (peer id, text) for each incoming "clip".
     */
    @Volatile var clipSink: ((String, String) -> Unit)? = null
    /**
     * Read once per completed handshake; a non-empty result is pushed to the new link.
     */
    @Volatile var clipProvider: (() -> String?)? = null

    /** 出站拨号建立连接后回调。 */
    var onAttached: ((Conn) -> Unit)? = null

    /** 正在查看哪个联系人（未读计数判定）。 */
    @Volatile var viewing: String? = null

    /** 初始化：恢复未读计数 + 待发送 id。 */
    init {
        // Missing or broken saved JSON leaves no unread counts, and non-positive entries are
        // dropped.
        try {
            val o = org.json.JSONObject(env.loadUnread() ?: "{}")
            for (k in o.keys()) {
                val n = o.optInt(k, 0)
                if (n > 0) unread[k] = n
            }
        } catch (_: Exception) {}
        try {
            for (p in env.peers()) {
                // Queues a peer whose own message is still "sending" or whose recall is
                // undelivered, so tick resumes delivery after a restart. This also loads every
                // peer's list into cache.
                if (msgs(p.id).any { it.mine && (it.st == "sending" || (it.del && it.dst == "sending")) }) pending.add(p.id)
            }
        } catch (_: Exception) {}
    }

    // ---------- 存取 ----------

    private fun msgs(id: String): ArrayList<ChatMsg> {
        // Loads from env on first use and skips entries that ChatMsg.fromJson rejects. A parse
        // failure keeps what was read so far, and that partial list is cached, so the stored data
        // is not read again.
        cache[id]?.let { return it }
        val list = ArrayList<ChatMsg>()
        try {
            val arr = JSONArray(env.load(id) ?: "[]")
            for (i in 0 until arr.length()) ChatMsg.fromJson(arr.getJSONObject(i))?.let { list.add(it) }
        } catch (_: Exception) {}
        cache[id] = list
        return list
    }

    private fun persist(id: String) {
        val list = msgs(id)
        // Trims from the front, which holds the oldest entries, and trims the cached list itself.
        // For example, 503 entries lose their first 3.
        while (list.size > MAX_KEEP) list.removeAt(0)
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        try { env.save(id, arr.toString()) } catch (_: Exception) {}
    }

    private fun setUnread(id: String, n: Int) {
        // Rewrites and saves the full map on every change.
        if (n > 0) unread[id] = n else unread.remove(id)
        val o = org.json.JSONObject()
        for ((k, v) in unread) o.put(k, v)
        try { env.saveUnread(o.toString()) } catch (_: Exception) {}
    }

    /**
     * Scans env.peers() on every call. A null result means the contact is gone, and tick then
     * fails its messages.
     */
    private fun peerInfo(id: String): ChatPeer? = env.peers().firstOrNull { it.id == id }

    // ---------- 连接选择 ----------

    private fun liveConns(id: String): List<Conn> = conns[id].orEmpty().filterNot { it.closed }

    /** 选最佳已就绪连接：键值小者优先；同键取后建立的。 */
    private fun bestConn(id: String): Conn? {
        // The rank key is my id on links this side dialed and the peer id on links it accepted, so
        // both ends pick the same link. Example: if me is "a" and the peer is "b", my outgoing
        // link ranks "a" and my incoming ranks "b", so my outgoing wins. On b, its incoming link
        // ranks "a", so it also picks the link a dialed.
        var best: Conn? = null
        var bestKey = ""
        for (c in liveConns(id)) {
            if (!c.ready) continue
            val key = if (c.isClient) env.myId else id
            if (best == null || key < bestKey || (key == bestKey && c.t > best.t)) { best = c; bestKey = key }
        }
        return best
    }

    // ---------- 连接生命周期 ----------

    private fun sendObj(c: Conn, obj: JSONObject) {
        // Requires tx to be set, that is, a ready link; the counter is bumped before sealing.
        c.txCtr += 1
        c.link.send(ChatCrypto.T_CHAT_MSG, ChatCrypto.seal(c.tx!!, c.txCtr, obj))
    }

    /**
     * Idempotent through closed. The link is removed from conns before it is closed, so later
     * lookups skip it, and close errors are ignored.
     */
    private fun killLocked(c: Conn, reason: String) {
        if (c.closed) return
        c.closed = true
        conns[c.peerId]?.remove(c)
        try { c.link.close(reason) } catch (_: Exception) {}
        env.changed(c.peerId)
    }

    /** 接附已打开的链路，发出握手。 */
    fun attach(link: ChatLink, meta: Meta): Conn = synchronized(lock) { newConn(link, meta) }

    /**
     * Each link gets its own ephemeral key, sent at once as plain JSON in frame 48 because no
     * session key exists yet.
     */
    private fun newConn(link: ChatLink, meta: Meta): Conn {
        val c = Conn(link, meta, ChatCrypto.genEphemeral(), env.now())
        conns.getOrPut(meta.peerId) { ArrayList() }.add(c)
        link.send(ChatCrypto.T_CHAT_KEY, JSONObject().put("v", 1).put("epk", c.eph.pub).toString().toByteArray(Charsets.UTF_8))
        return c
    }

    /** 链路关闭回调。 */
    fun onClosed(c: Conn) = synchronized(lock) {
        // Same bookkeeping as killLocked, but the link is not closed again because this is the
        // link's own close callback.
        if (c.closed) return@synchronized
        c.closed = true
        conns[c.peerId]?.remove(c)
        env.changed(c.peerId)
    }

    /** 收到一帧。 */
    fun onFrame(c: Conn, type: Int, payload: ByteArray) = synchronized(lock) {
        // Frames on a closed link are dropped. Any unexpected exception below is swallowed, so a
        // bad frame never reaches the caller.
        if (c.closed) return@synchronized
        try {
            when (type) {
                ChatCrypto.T_CHAT_KEY -> {
                    if (c.gotKey) return@synchronized
                    c.gotKey = true
                    // Unparseable JSON closes the link. A missing epk passes "" into
                    // deriveSession.
                    val peerEpk = try { JSONObject(String(payload, Charsets.UTF_8)).optString("epk", "") } catch (_: Exception) { killLocked(c, "协议错误"); return@synchronized }
                    val keys = try {
                        ChatCrypto.deriveSession(c.eph, peerEpk, c.isClient, c.meta.serverNonce, c.meta.clientNonce, c.meta.pin)
                    } catch (e: Exception) { killLocked(c, "安全校验失败"); return@synchronized }
                    // Keys are stored before ready is set. After this line, sendObj works on this
                    // link.
                    c.tx = keys.txKey; c.rx = keys.rxKey; c.ready = true
                    sasOf[c.peerId] = keys.sas
                    // After the handshake the link sends hi, the avatar hash, the bio and any
                    // shared clip, then flush delivers queued messages.
                    sendObj(c, JSONObject().put("t", "hi").put("name", env.myName).put("id", env.myId))
                    sendAvatarHash(c) // 宣告头像指纹（无交换则无传输）
                    sendBio(c) // 把本端签名发给对方（空则清除）
                    // 安全剪贴板：连接就绪即推当前共享内容给对端（空则不推）
                    try {
                        val cur = clipProvider?.invoke()
                        if (!cur.isNullOrEmpty()) sendObj(c, JSONObject().put("t", "clip").put("x", capClip(cur)))
                    } catch (_: Exception) {}
                    env.changed(c.peerId)
                    flush(c.peerId)
                }
                ChatCrypto.T_CHAT_MSG -> {
                    if (!c.ready) { killLocked(c, "协议错误"); return@synchronized }
                    val r = try {
                        // Any decryption failure closes the whole link rather than skipping the
                        // frame.
                        ChatCrypto.open(c.rx!!, payload, c.rxCtr)
                    } catch (e: Exception) { killLocked(c, "安全校验失败，已断开（消息被篡改，或对方密钥不对）"); return@synchronized }
                    c.rxCtr = r.ctr
                    // sanitize gets the current time; onPlain ignores a null result.
                    onPlain(c, ChatCrypto.sanitize(r.obj, env.now()))
                }
                ChatCrypto.T_CHAT_VOICE -> {
                    if (!c.ready) { killLocked(c, "协议错误"); return@synchronized }
                    val r = try {
                        ChatCrypto.openBin(c.rx!!, payload, c.rxCtr)
                    } catch (e: Exception) { killLocked(c, "安全校验失败，已断开（消息被篡改，或对方密钥不对）"); return@synchronized }
                    c.rxCtr = r.ctr
                    voice?.onAudio(c.peerId, r.buf)
                }
                ChatCrypto.T_CHAT_VIDEO -> {
                    if (!c.ready) { killLocked(c, "协议错误"); return@synchronized }
                    val r = try {
                        // Video passes an explicit 4194304 limit to openBin; audio uses openBin's
                        // default.
                        ChatCrypto.openBin(c.rx!!, payload, c.rxCtr, ChatCrypto.MAX_VIDEO_FRAME)
                    } catch (e: Exception) { killLocked(c, "安全校验失败，已断开（消息被篡改，或对方密钥不对）"); return@synchronized }
                    c.rxCtr = r.ctr
                    voice?.onVideo(c.peerId, r.buf)
                }
            }
        } catch (_: Exception) {}
    }

    // ---------- 头像交换（avh 宣告 / avr 请求 / avd 分片传输） ----------

    private fun sendAvatarHash(c: Conn) {
        // Sends an empty hash when there is no avatar or reading fails, which the receiver treats
        // as a cleared avatar.
        val h = try { env.myAvatar()?.first ?: "" } catch (_: Exception) { "" }
        try { sendObj(c, JSONObject().put("t", "avh").put("h", h)) } catch (_: Exception) {}
    }

    /** 改昵称后调用：把新昵称广播给所有已就绪连接，对方实时更新显示。 */
    private fun sendName(c: Conn) {
        try { sendObj(c, JSONObject().put("t", "hi").put("name", env.myName).put("id", env.myId)) } catch (_: Exception) {}
    }
    fun announceName() = synchronized(lock) {
        // Loops over copies of conns and of each list.
        for (list in conns.values.toList()) for (c in list.toList()) if (c.ready && !c.closed) sendName(c)
    }

    /** 个签开关某项/编辑后调用：把签名广播给所有已就绪连接，对方实时更新预览。 */
    private fun sendBio(c: Conn) {
        var x = ""
        try { x = env.myBio() } catch (_: Exception) {}
        try { sendObj(c, JSONObject().put("t", "bio").put("x", x)) } catch (_: Exception) {}
    }
    fun announceBio() = synchronized(lock) {
        for (list in conns.values.toList()) for (c in list.toList()) if (c.ready && !c.closed) sendBio(c)
    }

    /** 自己启用/换头像后调用：把最新指纹广播给所有已就绪连接，对方即按哈希取图。 */
    fun announceAvatar() = synchronized(lock) {
        for (list in conns.values.toList()) for (c in list.toList()) if (c.ready && !c.closed) sendAvatarHash(c)
    }

    private fun onAvatar(c: Conn, m: ChatCrypto.Plain) {
        val id = c.peerId
        when (m.t) {
            "avh" -> {
                val cachedPeerHash = try { env.peerAvatarHash(id) } catch (_: Exception) { "" }
                // An identical hash requests nothing; two empty hashes also stop here.
                if (m.h == cachedPeerHash) { c.avWant = null; return }   // 本端已有此头像
                if (m.h.isEmpty()) { // 对方清除了头像 → 端侧删缓存
                    c.avWant = null; c.avParts = null
                    try { env.onPeerAvatar(id, "", null) } catch (_: Exception) {}
                    env.changed(id); return
                }
                // Drops any partial transfer and requests the newly announced hash.
                c.avWant = m.h; c.avParts = null
                try { sendObj(c, JSONObject().put("t", "avr").put("h", m.h)) } catch (_: Exception) {}
            }
            "avr" -> { // 对方要我的头像
                // Answers only if the current avatar still has the requested hash and is within
                // 31457280 bytes.
                val a = try { env.myAvatar() } catch (_: Exception) { null } ?: return
                if (a.first != m.h) return          // 头像已变，丢弃旧请求
                if (a.second.size > ChatCrypto.AV_MAX_BYTES) return
                // Ceiling division with a minimum of 1. For example, 50000 bytes gives
                // (50000+24575)/24576 = 3 chunks of 24576, 24576 and 848 bytes; an empty avatar
                // gives one empty chunk.
                val n = maxOf(1, (a.second.size + ChatCrypto.AV_CHUNK - 1) / ChatCrypto.AV_CHUNK)
                for (i in 0 until n) {
                    val b = a.second.copyOfRange(i * ChatCrypto.AV_CHUNK,
                        minOf(a.second.size, (i + 1) * ChatCrypto.AV_CHUNK))
                    try {
                        sendObj(c, JSONObject().put("t", "avd").put("h", a.first)
                            .put("i", i).put("n", n)
                            .put("b", Base64.getEncoder().encodeToString(b)))
                    } catch (_: Exception) { return }
                }
            }
            "avd" -> {
                if (c.avWant != m.h) return         // 与最新宣告不符，丢弃（抗旧/叠图）
                // The upper bound is the chunk count of a maximum-size avatar:
                // (31457280+24575)/24576 = 1280.
                if (m.n < 1 || m.n > ChatCrypto.AV_MAX_CHUNKS || m.i < 0 || m.i >= m.n) return
                // Starts a new slot array when none exists or the announced n changed, discarding
                // earlier chunks.
                if (c.avParts == null || c.avN != m.n) {
                    c.avParts = arrayOfNulls(m.n); c.avN = m.n; c.avGot = 0; c.avSize = 0
                }
                val parts = c.avParts!!
                // Duplicate chunks are ignored and do not count twice.
                if (parts[m.i] != null) return
                // An oversized chunk or total aborts the transfer; clearing avWant makes the
                // remaining chunks for this hash be dropped.
                if (m.b.size > ChatCrypto.AV_CHUNK || c.avSize + m.b.size > ChatCrypto.AV_MAX_BYTES) {
                    c.avParts = null; c.avWant = null   // 异常，中止
                    return
                }
                parts[m.i] = m.b; c.avSize += m.b.size; c.avGot += 1
                if (c.avGot < c.avN) return          // 未收齐
                // 收齐：拼装 → 校验 SHA-256 前 32 位 == 宣告指纹
                val out = java.io.ByteArrayOutputStream(c.avSize)
                for (p in parts) out.write(p!!)
                c.avParts = null; c.avWant = null
                val data = out.toByteArray()
                // The fingerprint is the first 32 hex characters of the SHA-256 digest. The image
                // is kept only if this equals the announced hash and the data is at least 16
                // bytes.
                val fp = java.security.MessageDigest.getInstance("SHA-256").digest(data)
                    .joinToString("") { "%02x".format(it) }.substring(0, 32)
                if (fp == m.h && data.size >= 16) {
                    try { env.onPeerAvatar(id, m.h, data) } catch (_: Exception) {}
                    env.changed(id)
                }
            }
        }
    }

    private fun onPlain(c: Conn, m: ChatCrypto.Plain?) {
        if (m == null) return
        val id = c.peerId
        when (m.t) {
            "a" -> {
                // An ack "a" moves a matching own, non-recalled message to "sent"; repeated acks
                // cause no write.
                val r = msgs(id).firstOrNull { it.id == m.id && it.mine && !it.del }
                if (r != null && r.st != "sent") { r.st = "sent"; persist(id); env.changed(id) }
            }
            "hi" -> {
                val nm = m.name.trim()
                // The name is applied only if the announced id is empty or matches the id this
                // link belongs to.
                if (nm.isNotEmpty() && (m.id.isEmpty() || m.id == id)) {
                    try { env.onPeerName(id, nm) } catch (_: Exception) {}
                    env.changed(id)
                }
            }
            "bio" -> {
                try { env.onPeerBio(id, m.x) } catch (_: Exception) {}
                env.changed(id)
            }
            "clip" -> { try { clipSink?.invoke(id, m.x) } catch (_: Exception) {} }
            "avh", "avr", "avd" -> onAvatar(c, m)
            "gm" -> game?.onSignal(id, m)
            "vc" -> voice?.onSignal(id, m.op, m.vid)
            "da" -> { // 对方确认已删除：移除对应的待递送撤回
                val all = msgs(id)
                // Removes my recall tombstone once the peer confirms it, which ends its retries.
                val idx = all.indexOfFirst { it.id == m.id && it.mine && it.del }
                if (idx >= 0) { all.removeAt(idx); persist(id); env.changed(id) }
            }
            "d" -> { // 对方撤回了他发的消息
                val all = msgs(id)
                if (all.none { it.id == m.id && it.mine }) {
                    val idx = all.indexOfFirst { it.id == m.id && !it.mine }
                    if (idx >= 0) {
                        val r = all[idx]
                        if (!r.del) {
                            if (r.ur) { val n = unread[id] ?: 0; if (n > 0) setUnread(id, n - 1) }
                            all[idx] = ChatMsg(r.id, r.ts, "peer", r.k, del = true)
                        }
                    } else all.add(ChatMsg(m.id, env.now(), "peer", "m", del = true))
                    persist(id); env.changed(id)
                    try { onFileRecall?.invoke(id, m.id) } catch (_: Exception) {}
                }
                // 一律回确认，便于对方清待办
                try { sendObj(c, JSONObject().put("t", "da").put("id", m.id)) } catch (_: Exception) {}
            }
            else -> {
                // The ack is sent before the duplicate check, so a resend by the peer is
                // acknowledged again.
                try { sendObj(c, JSONObject().put("t", "a").put("id", m.id)) } catch (_: Exception) {}
                val all = msgs(id)
                if (all.any { it.id == m.id }) return // 对端重复发送
                // A non-positive ts from the peer falls back to local time.
                val ts = if (m.ts > 0) m.ts else env.now()
                val rec = if (m.t == "s") ChatMsg(m.id, ts, "peer", "s", e = m.e, c = m.c, bg = m.bg)
                          else ChatMsg(m.id, ts, "peer", "m", x = m.x)
                if (viewing != id) rec.ur = true
                all.add(rec)
                // Sorting by ts places late arrivals at their sending time; persist then trims the
                // oldest by this order.
                if (all.size > 1) all.sortBy { it.ts } // 按原发送时间排序
                persist(id)
                if (viewing != id) setUnread(id, (unread[id] ?: 0) + 1)
                // Title order: stored contact name, then the link's peerName, then "对方".
                val pname = peerInfo(id)?.name ?: (if (c.meta.peerName.isEmpty()) "对方" else c.meta.peerName)
                env.notify(id, pname, rec)
                env.changed(id)
            }
        }
    }

    // ---------- 发送 ----------

    private fun flush(id: String) {
        // Does nothing without a ready link. Each message waits RESEND_MS between attempts and is
        // marked "failed" on the first pass after MAX_TRIES sends. For example, after 4 sends at
        // least 4000 ms apart, the next eligible pass fails it.
        val all = msgs(id)
        var changed = false
        val c = bestConn(id) ?: return
        val now = env.now()
        for (r in all) {
            if (!r.mine || r.st != "sending") continue
            if (r.lt != 0L && now - r.lt < RESEND_MS) continue
            if (r.tries >= MAX_TRIES) { r.st = "failed"; changed = true; continue }
            r.tries += 1
            r.lt = now
            // Stickers carry e, c and bg; everything else is sent as text x.
            val obj = if (r.k == "s")
                JSONObject().put("t", "s").put("id", r.id).put("ts", r.ts).put("e", r.e).put("c", r.c).put("bg", JSONArray(r.bg))
            else
                JSONObject().put("t", "m").put("id", r.id).put("ts", r.ts).put("x", r.x)
            try { sendObj(c, obj) } catch (_: Exception) { r.st = "sending" } // 本次失败，留待重连
            changed = true
        }
        // Recalls use their own counters; after MAX_DEL_TRIES sends they are set to "gaveup" and
        // no longer retried.
        for (r in all) { // 撤回请求：与新消息共用重传阶梯，重连即重发
            if (!r.del || !r.mine || r.dst != "sending") continue
            if (r.dlt != 0L && now - r.dlt < RESEND_MS) continue
            if (r.dtries >= MAX_DEL_TRIES) { r.dst = "gaveup"; changed = true; continue }
            r.dtries += 1
            r.dlt = now
            try { sendObj(c, JSONObject().put("t", "d").put("id", r.id)) } catch (_: Exception) {}
            changed = true
        }
        if (changed) { persist(id); env.changed(id) }
    }

    /**
     * Dials only when no link exists, ready or not, no dial is in flight, REDIAL_MS has passed and
     * the contact exists. For example, a dial at 1000 blocks the next one until 4000.
     */
    private fun ensureConnLocked(id: String) {
        if (bestConn(id) != null) return
        if (liveConns(id).isNotEmpty()) return
        if (dialing.contains(id)) return
        val now = env.now()
        if (now - (lastDial[id] ?: 0L) < REDIAL_MS) return
        val p = peerInfo(id) ?: return
        lastDial[id] = env.now()
        dialing.add(id)
        // The dial runs outside the lock on a daemon thread, and its result is handled under the
        // lock. On failure only dialing is cleared, and tick tries again later.
        Thread {
            try {
                val d = env.dial(p)
                synchronized(lock) { dialing.remove(id); onDialed(id, p, d) }
            } catch (_: Exception) {
                synchronized(lock) { dialing.remove(id) }
            }
        }.apply { isDaemon = true }.start()
    }

    /**
     * The pin passed to derivation is the peer's pin, ":", then my own pin.
     */
    private fun onDialed(id: String, p: ChatPeer, d: ChatDial) {
        // 拨号即 isClient；serverNonce/clientNonce 来自该 dial 自带会话。
        val c = newConn(d.link, Meta(id, true, d.serverNonce, d.clientNonce, p.pin + ":" + env.myPin(), p.name))
        onAttached?.invoke(c)
    }

    /**
     * The message is saved and queued before any send, so it survives a failed dial and tick keeps
     * retrying it.
     */
    private fun add(id: String, r: ChatMsg): ChatMsg {
        msgs(id).add(r)
        persist(id)
        pending.add(id)
        env.changed(id)
        ensureConnLocked(id) // 按需拨连
        flush(id)            // 已连则立刻发
        return r
    }

    /** 把内容截到 Unicode 码点上限，不丢尾部代理项。 */
    private fun capClip(s: String) =
        if (s.codePointCount(0, s.length) > 32000) s.substring(0, s.offsetByCodePoints(0, 32000)) else s

    /** 把共享内容推给所有已就绪连接（跳过未就绪）。 */
    fun sendClip(text: String) {
        // Truncates once, before taking the lock, and sends to every ready link of every peer.
        if (text.isEmpty()) return
        val t = capClip(text)
        synchronized(lock) {
            for (list in conns.values) for (c in list) {
                if (c.closed || !c.ready) continue
                try { sendObj(c, JSONObject().put("t", "clip").put("x", t)) } catch (_: Exception) {}
            }
        }
    }

    fun sendText(id: String, text: String): ChatMsg? {
        // Text is clipped to 20000 by ChatCrypto.clip; blank text returns null and nothing is
        // stored.
        val t = ChatCrypto.clip(text, ChatCrypto.MAX_TEXT)
        if (t.isBlank()) return null
        return synchronized(lock) {
            add(id, ChatMsg(ChatCrypto.newMsgId(), env.now(), "me", "m", x = t, st = "sending"))
        }
    }

    fun sendSticker(id: String, s: Sticker): ChatMsg? {
        // An empty sticker code returns null; both e and c are clipped to 16.
        val code = ChatCrypto.clip(s.e, 16)
        if (code.isEmpty()) return null
        return synchronized(lock) {
            add(id, ChatMsg(ChatCrypto.newMsgId(), env.now(), "me", "s",
                e = code, c = ChatCrypto.clip(s.c, 16), bg = listOf(s.bg1, s.bg2), st = "sending"))
        }
    }

    /** 撤回我方消息：待发则直接撤下；已送达则改发撤回请求。 */
    fun recall(id: String, msgId: String): Boolean = synchronized(lock) {
        val all = msgs(id)
        val idx = all.indexOfFirst { it.id == msgId && it.mine && !it.del }
        if (idx < 0) return@synchronized false
        val r = all[idx]
        // If the message may have reached the peer (sent, or tried at least once), it is replaced
        // by a content-free tombstone and a "d" is queued. A message never sent is simply removed.
        if (r.st == "sent" || r.tries != 0) {
            all[idx] = ChatMsg(r.id, r.ts, "me", r.k, del = true, dst = "sending")
            persist(id); pending.add(id); lastDial.remove(id); env.changed(id)
            ensureConnLocked(id); flush(id)
        } else {
            all.removeAt(idx); persist(id); env.changed(id)
        }
        true
    }

    /** 撤回我方分享的文件：排队向对方发送撤回请求。 */
    fun recallFile(id: String, fid: String): Boolean = synchronized(lock) {
        // Rejects ids outside 8..32 characters and ids already used by one of my entries.
        if (fid.length !in 8..32) return@synchronized false
        val all = msgs(id)
        if (all.any { it.id == fid && it.mine }) return@synchronized false
        all.add(ChatMsg(fid, env.now(), "me", "f", del = true, dst = "sending"))
        persist(id); pending.add(id); lastDial.remove(id); env.changed(id)
        ensureConnLocked(id); flush(id); true
    }

    private fun unsentRecalls(id: String): List<ChatMsg> = msgs(id).filter { it.del && it.mine && it.dst == "sending" }

    /** 待递送的撤回数。 */
    fun pendingRecalls(id: String): Int = synchronized(lock) { unsentRecalls(id).size }

    /** 重试一条失败消息：重置后重新入队。 */
    fun retry(id: String, msgId: String) = synchronized(lock) {
        val r = msgs(id).firstOrNull { it.id == msgId && it.mine } ?: return@synchronized
        if (r.st != "failed") return@synchronized
        // Resetting ts restarts the FAIL_AFTER_MS deadline that tick counts from ts, and clearing
        // lt allows an immediate resend.
        r.st = "sending"; r.tries = 0; r.lt = 0L; r.ts = env.now()
        persist(id); pending.add(id); lastDial.remove(id); env.changed(id)
        ensureConnLocked(id); flush(id)
    }

    /** 经加密通道发语音信令。 */
    fun sendSignal(id: String, op: String, vid: Boolean = false): Boolean = synchronized(lock) {
        // Without a ready link this starts a dial and reports false, so the signal is not queued.
        val c = bestConn(id) ?: run { ensureConnLocked(id); return@synchronized false }
        try {
            // Every signal announces 48000 Hz, 1 channel and 24 bits.
            val o = JSONObject().put("t", "vc").put("op", op).put("rate", 48000).put("ch", 1).put("bits", 24)
            if (vid) o.put("vid", true)
            sendObj(c, o); true
        } catch (_: Exception) { false }
    }

    /** 经加密通道发游戏消息（约定字段由 UI 构造，t 恒为 gm）。 */
    fun sendGame(id: String, obj: JSONObject): Boolean = synchronized(lock) {
        val c = bestConn(id) ?: run { ensureConnLocked(id); return@synchronized false }
        try { obj.put("t", "gm"); sendObj(c, obj); true } catch (_: Exception) { false }
    }

    /** 经二进制帧发一段语音（满载丢帧）。 */
    fun sendVoice(id: String, plain: ByteArray): Boolean = synchronized(lock) {
        val c = bestConn(id) ?: return@synchronized false
        try {
            // A frame is dropped when the link's backlog exceeds the limit; the counter is bumped
            // only for frames actually sent.
            if (c.link.backlog() > VOICE_MAX_QUEUE) return@synchronized false
            c.txCtr += 1
            c.link.send(ChatCrypto.T_CHAT_VOICE, ChatCrypto.sealBin(c.tx!!, c.txCtr, plain))
            true
        } catch (_: Exception) { false }
    }

    /** 经二进制帧发一帧视频（满载丢帧）。 */
    fun sendVideo(id: String, plain: ByteArray): Boolean = synchronized(lock) {
        val c = bestConn(id) ?: return@synchronized false
        try {
            if (c.link.backlog() > VIDEO_MAX_QUEUE) return@synchronized false
            c.txCtr += 1
            c.link.send(ChatCrypto.T_CHAT_VIDEO, ChatCrypto.sealBin(c.tx!!, c.txCtr, plain))
            true
        } catch (_: Exception) { false }
    }

    /** 周期驱动：重连、重试、超时、握手超时。 */
    fun tick() {
        synchronized(lock) {
            val now = env.now()
            for (list in conns.values.toList()) for (c in list.toList())
                // Links whose handshake has not finished within KEY_TIMEOUT_MS of creation are
                // closed.
                if (!c.ready && !c.closed && now - c.t > KEY_TIMEOUT_MS) killLocked(c, "安全校验超时")

            for (id in pending.toList()) {
                val sending = msgs(id).filter { it.mine && it.st == "sending" && !it.del }
                val delSending = unsentRecalls(id) // 待递送的撤回
                // A peer leaves pending once nothing is left to deliver.
                if (sending.isEmpty() && delSending.isEmpty()) { pending.remove(id); continue }
                // A deleted contact fails all its pending sends at once; undelivered recalls are
                // left as they are.
                if (peerInfo(id) == null) { // 联系人已删除 → 标记全部失败
                    for (r in sending) r.st = "failed"; persist(id); env.changed(id); pending.remove(id); continue
                }
                if (bestConn(id) != null) { flush(id); continue } // 已连，flush 内发新消息+撤回
                // Peers with only recalls pending are dialed only while online, and their recalls
                // never time out here.
                if (sending.isEmpty()) { // 只待递送撤回：仅对方在线才尝试拨连，不标失败（永远待发）
                    val p = peerInfo(id); if (p != null && p.online) ensureConnLocked(id)
                } else ensureConnLocked(id)
                var changed = false
                // Messages older than FAIL_AFTER_MS by ts fail even with tries left. For example,
                // ts 0 and now 30001 marks one "failed".
                for (r in sending) if (now - r.ts > FAIL_AFTER_MS) { r.st = "failed"; changed = true }
                if (changed) { persist(id); env.changed(id) }
            }
        }
    }

    // ---------- 对外读取 ----------

    fun messages(id: String): List<ChatMsg> = synchronized(lock) { msgs(id).filterNot { it.del } }
    fun unread(id: String): Int = synchronized(lock) { unread[id] ?: 0 }

    fun markRead(id: String) = synchronized(lock) {
        // Does nothing when the count is already zero; otherwise it clears every message's unread
        // flag and resets the count.
        if ((unread[id] ?: 0) <= 0) return@synchronized
        for (m in msgs(id)) m.ur = false
        persist(id); setUnread(id, 0); env.changed(id)
    }

    /**
     * Returns "" whenever no ready link exists, even if an older sas is stored.
     */
    fun sas(id: String): String = synchronized(lock) { if (bestConn(id) == null) "" else (sasOf[id] ?: "") }
    fun isConnected(id: String): Boolean = synchronized(lock) { bestConn(id) != null }

    fun ensure(id: String) = synchronized(lock) { ensureConnLocked(id) }

    fun clear(id: String) = synchronized(lock) {
        // Clearing keeps undelivered recalls, so the peer still receives them and the peer stays
        // pending.
        val keep = unsentRecalls(id) // 保留未送达的撤回请求
        cache[id] = ArrayList(keep)
        persist(id); setUnread(id, 0)
        if (keep.isEmpty()) pending.remove(id)
        env.changed(id)
    }

    /**
     * Closes every link through killLocked, which also notifies env for each peer.
     */
    fun dispose() = synchronized(lock) { for (list in conns.values.toList()) for (c in list.toList()) killLocked(c, "关闭") }

    // ---------- 常量 ----------
    companion object {
        /**
         * Upper bound on stored entries per peer, tombstones included.
         */
        const val MAX_KEEP = 500
        const val REDIAL_MS = 3000L
        const val RESEND_MS = 4000L
        const val MAX_TRIES = 4
        const val FAIL_AFTER_MS = 30000L
        const val KEY_TIMEOUT_MS = 8000L
        const val MAX_DEL_TRIES = 20 // 撤回递送重试上限
        const val VOICE_MAX_QUEUE = 256 * 1024 // 语音发送积压上限
        const val VIDEO_MAX_QUEUE = 160 * 1024 // 视频发送积压上限
    }
}
