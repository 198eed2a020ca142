package com.zalvoza.app

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Gomoku over chat (Z11). This phone plays through MainActivity, ChatPage, Gomoku and GomokuActivity. Gomoku
 *  is one object per JVM, so the other phone (OtherPhone: its own ChatHub, dialing in over loopback) answers the
 *  session signals from the test through its hub's game channel and keeps its board in a GomokuBoard of its own,
 *  fed with the data that arrives and sending the moves the test makes for it. */
@RunWith(RobolectricTestRunner::class)
class GomokuTest {
    private lateinit var other: OtherPhone
    private lateinit var a: MainActivity
    private val got = LinkedBlockingQueue<ChatCrypto.Plain>()

    @Before fun setUp() {
        Loop.link()
        Link.app = RuntimeEnvironment.getApplication()     // Link keeps the first test's context: Gomoku starts its window here
        ChatNet::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        ChatNet.start()
        Gomoku.st.apply { phase = "idle"; peerId = null; gid = ""; reason = "" }
        other = OtherPhone(P.randomHex(8), "Pear", "5550001111")
        other.hub.game = object : ChatHub.GameSink { override fun onSignal(peerId: String, m: ChatCrypto.Plain) { got.add(m) } }
        val dead = ServerSocket(0).use { it.localPort }
        Link.savePair(Paired(other.id, "Pear", "android", "127.0.0.1", dead, other.pin, 2, emptyList()))
        Link.peers[other.id] = Peer(other.id, "Pear", "android", "127.0.0.1", dead, Long.MAX_VALUE)   // seen "later": it sends no beacons, and stays online for the test
        a = Loop.launch()
    }

    private fun connect() {
        other.hub.ensure(Link.id)
        Loop.until { ChatNet.hub.isConnected(other.id) && other.hub.isConnected(Link.id) }
    }
    /** The next game signal the other phone received. */
    private fun next(): ChatCrypto.Plain { var m: ChatCrypto.Plain? = null; Loop.until { got.poll()?.also { m = it } != null }; return m!! }
    private fun gm(op: String, gid: String) = JSONObject().put("op", op).put("gid", gid)
    private fun say(o: JSONObject) = assertTrue(other.hub.sendGame(Link.id, o))

    private fun inviteFromChat() {
        Loop.views(a.window.decorView, "聊天").single().performClick(); Loop.idle()
        val chat = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) }
        val bar = Loop.views(chat, "Pear").single().parent.parent as ViewGroup
        bar.getChildAt(3).performClick(); Loop.idle()     // the connection chooser (back, avatar, name, 📞, file, more)
        val d = ShadowAlertDialog.getLatestAlertDialog()
        (Loop.views(d.window!!.decorView, "智斗五子棋·文房雅趣").single().parent.parent as View).performClick(); Loop.idle()
    }

    private fun window(): GomokuActivity {
        val start = shadowOf(Link.app as Application).nextStartedActivity
        assertEquals(GomokuActivity::class.java.name, start.component!!.className)
        return Robolectric.buildActivity(GomokuActivity::class.java, start).setup().get().also { Loop.idle() }
    }
    private fun lines(g: Activity) = Loop.lines(g.window.decorView)
    private fun tapCell(g: Activity, x: Int, y: Int) {
        fun find(v: View): View? = if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else v.takeIf { it !is TextView }
        val v = find(g.findViewById<View>(android.R.id.content)!!)!!
        val cell = v.width / 15f
        for (act in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, act, (x + 0.5f) * cell, (y + 0.5f) * cell, 0))
        Loop.idle()
    }

    @Test fun z11_inviteFromChatIsAcceptedMovesAlternateOnBothBoardsAndFiveInARowEndsBoth() {
        connect()
        inviteFromChat()
        val inv = next()
        assertEquals("invite", inv.op); assertEquals("inviting", Gomoku.st.phase)
        say(gm("accept", inv.gid))
        Loop.until { Gomoku.st.phase == "playing" }
        val g = window()
        val mine = g.board
        val theirs = GomokuBoard(inv.gid, 3 - inv.side, inv.turn)
        fun same() = assertEquals(mine.moves.map { it.toList() }, theirs.moves.map { it.toList() })
        fun iMove(i: Int) {
            tapCell(g, 3 + i, 7)
            val m = next(); assertEquals("g", m.op); assertTrue(theirs.apply(m.d!!)); same()
            tapCell(g, 10, 10)                                   // the peer's turn now: my tap does nothing
            assertEquals(i + 1, mine.moves.count { it[2] == inv.side })
        }
        fun theyMove(i: Int) {
            val n = mine.moves.size
            say(gm("g", inv.gid).put("d", theirs.play(0, 2 * i)!!))
            Loop.until { mine.moves.size == n + 1 }; same()
            assertTrue(lines(g).contains("轮到你落子"))
        }
        val meFirst = inv.turn == inv.side
        assertTrue(lines(g).contains(if (meFirst) "轮到你落子" else "等「Pear」落子"))
        for (i in 0 until 5) { if (!meFirst) theyMove(i); iMove(i); if (meFirst && i < 4) theyMove(i) }
        assertTrue(mine.over && theirs.over && mine.winner == inv.side && theirs.winner == inv.side)
        assertTrue(lines(g).contains("你赢了！"))
        assertTrue(lines(g).any { it.endsWith("第 1 局 · 比分 1 : 0") })

        // another game: the loser (the other phone) begins on both boards
        Loop.views(g.window.decorView, "再来一局").single().performClick(); Loop.idle()
        val ng = next(); assertTrue(theirs.apply(ng.d!!))
        assertTrue(mine.moves.isEmpty() && theirs.g == 1 && mine.turn == theirs.side && theirs.turn == theirs.side)
        assertTrue(lines(g).contains("等「Pear」落子"))

        // the other phone leaves; my window says so, and closing it returns to idle
        say(gm("end", inv.gid))
        Loop.until { Gomoku.st.phase == "ended" }
        assertTrue(lines(g).contains("「Pear」已离开对局"))
        g.onBackPressed(); Loop.idle()
        assertTrue(g.isFinishing); assertEquals("idle", Gomoku.st.phase)
    }

    @Test fun myInviteToAnOfflineBusyOrRefusingPeerEndsInItsStateAndCanBeWithdrawn() {
        Link.peers.remove(other.id)
        inviteFromChat()
        assertEquals("对方当前不在线，无法邀请", ShadowToast.getTextOfLatestToast()); assertEquals("idle", Gomoku.st.phase)

        Link.peers[other.id] = Peer(other.id, "Pear", "android", "127.0.0.1", 1, Long.MAX_VALUE)
        connect()
        for ((answer, reason) in listOf("busy" to "对方正忙（已有邀请或对局）", "reject" to "对方拒绝了「智斗五子棋·文房雅趣」邀请")) {
            a.onBackPressed(); inviteFromChat()
            say(gm(answer, next().gid))
            Loop.until { Gomoku.st.phase == "idle" }
            assertEquals(reason, ShadowToast.getTextOfLatestToast())
        }
        // asked again while my invite waits: withdraw it
        a.onBackPressed(); inviteFromChat()
        val inv = next()
        a.onBackPressed(); inviteFromChat()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); Loop.idle()
        val end = next(); assertEquals("end", end.op); assertEquals(inv.gid, end.gid)
        assertEquals("idle", Gomoku.st.phase); assertEquals("已取消邀请", ShadowToast.getTextOfLatestToast())
    }

    @Test fun anInviteAfterTheHomeScreenIsGoneAsksOnNoDeadWindow() {
        connect()
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()   // backed out; the link lives on
        say(gm("invite", "00000000000000b1").put("side", 1).put("turn", 2))
        Loop.until { Gomoku.st.phase == "invited" }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test fun incomingInvitesAreAskedOnTheHomeScreenAndThePhasesFollowTheSignals() {
        connect()
        fun invite(gid: String) = say(gm("invite", gid).put("side", 1).put("turn", 2))
        fun ask() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

        invite("00000000000000a1")
        Loop.until { Gomoku.st.phase == "invited" }
        assertEquals("「Pear」邀请你来一局", shadowOf(ask()).message)
        ask().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); Loop.idle()
        assertEquals("reject", next().op); assertEquals("idle", Gomoku.st.phase)

        invite("00000000000000a2")                               // withdrawn before I answer
        Loop.until { Gomoku.st.phase == "invited" }
        say(gm("end", "00000000000000a2"))
        Loop.until { Gomoku.st.phase == "idle" }
        assertFalse(ask().isShowing); assertEquals("对方取消了邀请", Gomoku.st.reason)

        invite("00000000000000a0")                               // not answered in 40 s: expires
        Loop.until { Gomoku.st.phase == "invited" }
        shadowOf(Looper.getMainLooper()).idleFor(41, TimeUnit.SECONDS)
        assertEquals("end", next().op); assertEquals("邀请已过期", Gomoku.st.reason); assertFalse(ask().isShowing)

        invite("00000000000000a3")
        Loop.until { Gomoku.st.phase == "invited" }
        ask().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Loop.idle()
        assertEquals("accept", next().op)
        assertEquals("playing", Gomoku.st.phase); assertEquals(2, Gomoku.st.side); assertEquals(2, Gomoku.st.turn)
        val g = window()
        assertTrue(lines(g).contains("轮到你落子")); assertTrue(lines(g).contains("你执白 · 第 1 局 · 比分 0 : 0"))

        invite("00000000000000a3")                               // the same game again: accepted again
        assertEquals("accept", next().op)
        invite("00000000000000a4")                               // another one while playing: busy
        val busy = next(); assertEquals("busy", busy.op); assertEquals("00000000000000a4", busy.gid)
        tapCell(g, 7, 7)
        assertEquals("""{"k":"mv","x":7,"y":7,"n":0}""", next().d.toString())
        fun mv(gid: String, x: Int) = say(gm("g", gid).put("d", JSONObject().put("k", "mv").put("x", x).put("y", 1).put("n", 1)))
        mv("00000000000000a4", 1); say(gm("end", "00000000000000a4"))   // another game's data and end are not mine
        mv("00000000000000a3", 2)
        Loop.until { g.board.moves.size == 2 }
        assertEquals(listOf(listOf(7, 7, 2), listOf(2, 1, 1)), g.board.moves.map { it.toList() })
        assertEquals("playing", Gomoku.st.phase)

        // a leaving close tells the peer and returns to idle
        Loop.views(g.window.decorView, "离开").single().performClick(); Loop.idle()
        ask().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Loop.idle()
        assertEquals("end", next().op); assertEquals("idle", Gomoku.st.phase); assertTrue(g.isFinishing)
        assertNull(got.poll())
    }
}

@RunWith(RobolectricTestRunner::class)
class GomokuBoardTest {
    private fun peer(b: GomokuBoard, x: Int, y: Int) =
        b.apply(JSONObject().put("k", "mv").put("x", x).put("y", y).put("n", b.moves.size))

    @Test fun fiveOrMoreInARowWinsInEveryDirectionAndNothingLess() {
        for ((dx, dy) in listOf(1 to 0, 0 to 1, 1 to 1, 1 to -1)) {
            val b = GomokuBoard("g", 1, 1)
            for ((k, i) in listOf(0, 1, 3, 4, 2).withIndex()) {           // the middle stone last joins both halves
                assertTrue(b.play(5 + i * dx, 7 + i * dy) != null)
                if (k < 4) { assertFalse(b.over); assertTrue(peer(b, k, 0)) }
            }
            assertTrue(b.over); assertEquals(1, b.winner); assertEquals(1, b.wins[1])
            assertNull(b.play(14, 14)); assertFalse(peer(b, 14, 14))           // a finished game takes no stones
        }
        // a row that runs off the right edge does not go on at the left of the next row
        val e = GomokuBoard("g", 2, 1)
        for ((i, p) in listOf(12 to 3, 13 to 3, 14 to 3, 0 to 4).withIndex()) { assertTrue(peer(e, p.first, p.second)); assertTrue(e.play(i, 10) != null) }
        assertTrue(peer(e, 1, 4)); assertFalse(e.over)
        // an overline (six) also wins
        val six = GomokuBoard("g", 1, 1)
        for (i in listOf(0, 1, 2, 4, 5)) { six.play(i, 0); peer(six, i, 1) }
        six.play(3, 0); assertTrue(six.over && six.winner == 1)
    }

    @Test fun movesTurnsNewGamesAndStatesFollowTheRules() {
        val b = GomokuBoard("g", 1, 2)
        assertNull(b.play(0, 0))                                                  // not my turn
        assertFalse(b.apply(JSONObject().put("k", "mv").put("x", 0).put("y", 0).put("n", 1)))  // wrong move number
        assertTrue(peer(b, 0, 0)); assertFalse(peer(b, 1, 1))                     // now it is mine
        assertNull(b.play(0, 0)); assertTrue(b.play(1, 1) != null)                // an occupied point is refused
        assertNull(b.newGame())                                                   // only after the end

        // the whole state after a reconnect: taken when ahead, refused when not
        val ahead = GomokuBoard("g", 2, 2)
        for (p in listOf(0 to 0, 1 to 1, 2 to 2)) (if (ahead.turn == 2) ahead.play(p.first, p.second) else peer(ahead, p.first, p.second))
        val st = ChatCrypto.sanitizeGameData(ahead.state())!!
        assertTrue(b.apply(st)); assertFalse(b.apply(st)); assertFalse(ahead.apply(b.state()))
        assertEquals(ahead.moves.map { it.toList() }, b.moves.map { it.toList() })
        assertEquals(1, b.turn); assertEquals(2, b.first); assertEquals(2, b.at(2, 2))

        // a full board without five is a draw; the next game begins with the other colour, and "ng" is taken once
        val d = GomokuBoard("g", 1, 1)
        val cells = (0 until 225).map { it % 15 to it / 15 }.groupBy { (x, y) -> (x / 2 + y) % 2 + 1 }
        for (i in 0 until 113) { assertTrue(d.play(cells[1]!![i].first, cells[1]!![i].second) != null); if (i < 112) assertTrue(peer(d, cells[2]!![i].first, cells[2]!![i].second)) }
        assertTrue(d.over); assertEquals(0, d.winner)
        val ng = ChatCrypto.sanitizeGameData(d.newGame()!!)!!
        assertEquals(2, d.turn); assertTrue(d.moves.isEmpty())
        val peerSide = GomokuBoard("g", 2, 1)
        assertTrue(peerSide.apply(ng)); assertFalse(peerSide.apply(ng)); assertEquals(2, peerSide.turn)
    }
}
