package com.zalvoza.app

import android.net.Uri
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** The other phone in chat tests: a second ChatHub with its own ChatEnv (its own id, name, PIN, storage and
 *  profile). It reaches this phone the way ChatNet's env dials: Session.connect over loopback (Loop.dialIn hands
 *  the socket to Link as incoming), the session wrapped in ChatNet's own SessLink and HubSessionHandler. What arrives from
 *  this phone is kept in its fields. Files: it receives on a loopback port of its own ([serveFiles]) and sends
 *  over a session it dials with its own id ([sendFiles]); its records join FileXfer.list (one per JVM) under
 *  this phone's id, as its own chat would list them. */
class OtherPhone(val id: String, val name: String, val pin: String) : ChatEnv {
    @Volatile var bio = ""
    @Volatile var avatar: ByteArray? = null
    @Volatile var gotName = ""
    @Volatile var gotBio = ""
    @Volatile var gotAvatar: Pair<String, ByteArray?>? = null
    val clips = CopyOnWriteArrayList<String>()
    private val store = ConcurrentHashMap<String, String>()
    private val dialed = ConcurrentHashMap<ChatLink, Session>()
    val hub = ChatHub(this)

    init {
        hub.onAttached = { c -> dialed.remove(c.link)?.start(ChatNet.HubSessionHandler { hub }.also { it.conn = c }) }
        hub.clipSink = { _, t -> clips.add(t) }
        hub.onFileRecall = { pid, fid -> FileXfer.recallIncoming(pid, fid) }
    }

    /** Its file acceptor, as Link's: a "file" session (its own PIN) is accepted and handed to FileXfer.onIncoming.
     *  Returns the port. */
    fun serveFiles(): Int {
        val ss = ServerSocket(0, 8, InetAddress.getLoopbackAddress())
        thread(isDaemon = true) {
            while (true) {
                val s = ss.accept()
                thread(isDaemon = true) {
                    try {
                        val se = Session.acceptClient(s, pin, name)
                        if (se.mode == "file") { se.accept(); FileXfer.onIncoming(se) } else se.reject("只收文件")
                    } catch (_: Exception) {}
                }
            }
        }
        return ss.localPort
    }

    /** Sends files to this phone with FileXfer's own sender (its private sendOne, then END), over a session dialed
     *  with this phone's PIN and its own id in the hello (FileXfer.sendFiles would dial with Link.id). */
    fun sendFiles(vararg uris: Uri) {
        val s = Loop.dialIn(Link.pin, "file", name, id).get() as Session
        val one = FileXfer::class.java.getDeclaredMethod("sendOne", DataInputStream::class.java, OutputStream::class.java,
            Uri::class.java, Xfer::class.java, XferJob::class.java).apply { isAccessible = true }
        thread(isDaemon = true) {
            for (u in uris) one.invoke(FileXfer, s.rawIn, s.rawOut, u, Xfer(true, u.lastPathSegment!!, name), XferJob())
            s.rawOut.write(P.newPkt(37, 0, 0L, 0))
        }
    }

    override val myId get() = id
    override val myName get() = name
    override fun myPin() = pin
    override fun peers() = listOf(ChatPeer(Link.id, Link.name, Link.pin, "127.0.0.1", 47800, true))
    override fun load(peerId: String) = store["m$peerId"]
    override fun save(peerId: String, json: String) { store["m$peerId"] = json }
    override fun loadUnread() = store["unread"]
    override fun saveUnread(json: String) { store["unread"] = json }
    override fun dial(p: ChatPeer): ChatDial {
        val s = Loop.dialIn(p.pin, "chat", name, id).get() as? Session ?: throw IOException("dial failed")
        val link = ChatNet.SessLink(s)
        dialed[link] = s
        return ChatDial(link, s.hsNonce, s.hsCn)
    }
    override fun notify(peerId: String, name: String, msg: ChatMsg) {}
    override fun changed(peerId: String) {}
    override fun myAvatar() = avatar?.let { sha32(it) to it }
    override fun peerAvatarHash(peerId: String) = gotAvatar?.first ?: ""
    override fun onPeerAvatar(peerId: String, hash: String, data: ByteArray?) { gotAvatar = hash to data }
    override fun myBio() = bio
    override fun onPeerBio(peerId: String, text: String) { gotBio = text }
    override fun onPeerName(peerId: String, name: String) { gotName = name }

    companion object {
        /** The avatar hash both sides use: the first 32 lowercase hex characters of SHA-256. */
        fun sha32(b: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(b)
            .joinToString("") { "%02x".format(it) }.take(32)
    }
}
