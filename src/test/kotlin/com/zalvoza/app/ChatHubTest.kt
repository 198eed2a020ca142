/*
 * Runs two ChatHub instances on the test thread against a fake environment. Every frame and every
 * close between them is queued as a closure and delivered only when pump drains the queue. Each
 * End has its own clock and storage and a dial that always fails, so a link exists only when join
 * attaches both sides by hand. Time moves only through tickA, which advances a's clock, calls tick
 * and pumps, so resend and failure deadlines can be hit to the millisecond.
 */
package com.zalvoza.app

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** ChatHub's resend ladder and recall branches: two hubs joined by in-memory links, a clock the test moves. */
class ChatHubTest {
    /**
     * The queue is first in, first out; pump also runs closures added while it drains, so a reply
     * to a reply arrives within the same call.
     */
    private val queue = ArrayDeque<() -> Unit>()
    private fun pump() { while (queue.isNotEmpty()) queue.removeFirst()() }

    private inner class End(val id: String, val pin: String) : ChatEnv {
        var t = 1_000_000L
        val store = HashMap<String, String>()
        val hub = ChatHub(this)
        override val myId get() = id
        override val myName get() = id
        override fun myPin() = pin
        /**
         * Each end lists the other as its single peer, chosen by the fixed ids aaaa and bbbb.
         */
        override fun peers() = listOf(ChatPeer(if (id == "aaaa") "bbbb" else "aaaa", "peer", "", "127.0.0.1", 1, true))
        override fun load(peerId: String) = store[peerId]
        override fun save(peerId: String, json: String) { store[peerId] = json }
        override fun loadUnread(): String? = null
        override fun saveUnread(json: String) {}
        override fun dial(p: ChatPeer): ChatDial = throw IOException("offline")
        override fun notify(peerId: String, name: String, msg: ChatMsg) {}
        override fun now() = t
        override fun changed(peerId: String) {}
    }

    private val a = End("aaaa", "1111")
    private val b = End("bbbb", "2222")
    private var drop = false
    private lateinit var ca: ChatHub.Conn

    /** a dials b; frames a sends are lost while [drop] is set. */
    private fun join() {
        var cb: ChatHub.Conn? = null
        val toB = object : ChatLink {
            // cb is read inside the closure, so it is already set when pump runs the closure. Only
            // this direction honours drop, so b's replies still reach a.
            override fun send(type: Int, payload: ByteArray) { if (!drop) queue.add { b.hub.onFrame(cb!!, type, payload) } }
            override fun close(reason: String) { queue.add { b.hub.onClosed(cb!!) } }
        }
        val toA = object : ChatLink {
            override fun send(type: Int, payload: ByteArray) { queue.add { a.hub.onFrame(ca, type, payload) } }
            override fun close(reason: String) { queue.add { a.hub.onClosed(ca) } }
        }
        // The two Meta records mirror each other: a passes true toward bbbb, b passes false toward
        // aaaa, and the other fields are the same.
        ca = a.hub.attach(toB, ChatHub.Meta("bbbb", true, "sn", "cn", "2222:1111", "b"))
        cb = b.hub.attach(toA, ChatHub.Meta("aaaa", false, "sn", "cn", "2222:1111", "a"))
        pump()
        assertTrue(a.hub.isConnected("bbbb") && b.hub.isConnected("aaaa"))
    }

    private fun tickA(ms: Long) { a.t += ms; a.hub.tick(); pump() }
    private fun mine() = a.hub.messages("bbbb").single()

    @Test fun unackedMessagesAreResentEveryFourSecondsThenFailAndRetryDeliversThem() {
        join()
        drop = true
        val m = a.hub.sendText("bbbb", "hello")!!
        assertEquals(1, mine().tries)
        // One millisecond short of RESEND_MS leaves tries unchanged. After MAX_TRIES - 1 further
        // full intervals the count reaches MAX_TRIES and the message is still sending; only the
        // next interval marks it failed.
        tickA(ChatHub.RESEND_MS - 1); assertEquals(1, mine().tries)
        repeat(ChatHub.MAX_TRIES - 1) { tickA(ChatHub.RESEND_MS) }
        assertEquals(ChatHub.MAX_TRIES, mine().tries); assertEquals("sending", mine().st)
        tickA(ChatHub.RESEND_MS); assertEquals("failed", mine().st)

        drop = false
        a.hub.retry("bbbb", m.id); pump()
        assertEquals("sent", mine().st)
        assertEquals(listOf("hello"), b.hub.messages("aaaa").map { it.x })
    }

    @Test fun messagesWithoutALinkFailAfterThirtySeconds() {
        a.hub.sendText("bbbb", "late")
        // With no link ever attached, exactly FAIL_AFTER_MS still leaves the message sending, and
        // one more millisecond fails it, so the limit is strictly greater than.
        tickA(ChatHub.FAIL_AFTER_MS); assertEquals("sending", mine().st)
        tickA(1); assertEquals("failed", mine().st)
    }

    @Test fun recallRemovesAnUnsentMessageAndTombstonesASentOneUntilThePeerConfirms() {
        val unsent = a.hub.sendText("bbbb", "never sent")!!
        assertTrue(a.hub.recall("bbbb", unsent.id))
        assertTrue(a.hub.messages("bbbb").isEmpty()); assertEquals(0, a.hub.pendingRecalls("bbbb"))

        join()
        val sent = a.hub.sendText("bbbb", "oops")!!; pump()
        assertEquals(1, b.hub.unread("aaaa"))
        assertTrue(a.hub.recall("bbbb", sent.id)); pump()
        assertTrue(a.hub.messages("bbbb").isEmpty() && b.hub.messages("aaaa").isEmpty())
        assertEquals(0, b.hub.unread("aaaa"))
        assertEquals(0, a.hub.pendingRecalls("bbbb"))   // b's "da" ended the recall's retries
        assertEquals(false, a.hub.recall("bbbb", sent.id))
    }

    @Test fun aRecallMadeOfflineSurvivesClearAndIsDeliveredOnTheNextLink() {
        join()
        val sent = a.hub.sendText("bbbb", "oops")!!; pump()
        // Closing the link and then telling a's hub directly leaves a offline. The recall below is
        // therefore held back rather than sent, and clear must keep it.
        ca.link.close("gone"); a.hub.onClosed(ca); pump()
        assertTrue(a.hub.recall("bbbb", sent.id))
        a.hub.clear("bbbb")
        assertEquals(1, a.hub.pendingRecalls("bbbb"))
        join()
        assertTrue(b.hub.messages("aaaa").isEmpty())
        assertEquals(0, a.hub.pendingRecalls("bbbb"))
    }
}
