/*
 * The gomoku board window. Gomoku (the session: phases, invites, timers, signals over the chat hub's game
 * channel) starts it when a game begins, and its notification opens it. The window binds itself to Gomoku
 * (attach, then windowReady), reads {side, turn, peerName, gid} from Gomoku.initJson() and plays on a
 * GomokuBoard, which holds the board and the five-in-a-row rule: my taps go out through Gomoku.fromWindow as
 * "mv", 再来一局 after a finished game as "ng", and when the link comes back up each side sends its whole
 * state "st", which the other takes only when it is ahead. The peer's data, {"k":"_link"} and {"k":"_gone"}
 * come in through the sink. The board survives the window (kept) for as long as its game runs. The back key
 * or 离开 leaves the game (Gomoku.windowClosed(true)).
 */
package com.zalvoza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject

/** 一盘棋：15x15、轮次、五连判胜、比分；我方 [side]（1 黑 / 2 白），本局先手 [first]。 */
class GomokuBoard(val gid: String, val side: Int, first: Int) {
    private val cells = IntArray(N * N)
    val moves = ArrayList<IntArray>()        // [x, y, 颜色]，按落子顺序
    val wins = IntArray(3)                   // wins[1] / wins[2]：各色赢的局数
    var g = 0; private set                   // 第几局（从 0 数）
    var first = first; private set
    var turn = first; private set
    var winner = 0; private set              // 结束时 0 为平局
    var over = false; private set

    fun at(x: Int, y: Int) = cells[y * N + x]

    /** 我在 (x, y) 落子：合规则时返回发给对方的 "mv"，否则 null。 */
    fun play(x: Int, y: Int): JSONObject? {
        val n = moves.size
        return if (place(x, y, side)) JSONObject().put("k", "mv").put("x", x).put("y", y).put("n", n) else null
    }

    /** 对方送来的 mv / ng / st；棋盘因此变了返回 true。 */
    fun apply(d: JSONObject): Boolean = when (d.optString("k")) {
        "mv" -> d.optInt("n", -1) == moves.size && place(d.optInt("x"), d.optInt("y"), 3 - side)
        "ng" -> d.optInt("g") > g && run { reset(d.optInt("g"), d.optInt("t")); true }
        "st" -> adopt(d)
        else -> false
    }

    /** 一局结束后开下一局（输家先手，和棋则换先手）：返回发给对方的 "ng"。 */
    fun newGame(): JSONObject? {
        if (!over) return null
        reset(g + 1, if (winner != 0) 3 - winner else 3 - first)
        return JSONObject().put("k", "ng").put("t", first).put("g", g)
    }

    fun state(): JSONObject = JSONObject().put("k", "st").put("g", g)
        .put("m", JSONArray().apply { for (m in moves) put(JSONArray().put(m[0]).put(m[1]).put(m[2])) })
        .put("t", turn).put("o", if (over) 1 else 0).put("w", winner).put("a", wins[1]).put("b", wins[2])

    /** 五连（含长连）：过 (x, y) 的四个方向之一有连续五子或更多。 */
    fun five(x: Int, y: Int): Boolean {
        val c = at(x, y)
        fun count(dx: Int, dy: Int): Int {
            var n = 0; var i = x + dx; var j = y + dy
            while (i in 0 until N && j in 0 until N && at(i, j) == c) { n++; i += dx; j += dy }
            return n
        }
        return c != 0 && listOf(1 to 0, 0 to 1, 1 to 1, 1 to -1).any { (dx, dy) -> 1 + count(dx, dy) + count(-dx, -dy) >= 5 }
    }

    private fun place(x: Int, y: Int, c: Int): Boolean {
        if (over || c != turn || x !in 0 until N || y !in 0 until N || at(x, y) != 0) return false
        cells[y * N + x] = c; moves.add(intArrayOf(x, y, c))
        if (five(x, y)) { over = true; winner = c; wins[c]++ }
        else if (moves.size == N * N) over = true
        else turn = 3 - c
        return true
    }

    private fun reset(g: Int, t: Int) {
        this.g = g; first = t; turn = t; winner = 0; over = false; moves.clear(); cells.fill(0)
    }

    /** 对方的整盘状态：比我新（局数更大，或同一局手数更多）才接受。 */
    private fun adopt(d: JSONObject): Boolean {
        val m = d.optJSONArray("m") ?: return false
        val dg = d.optInt("g")
        if (dg < g || dg == g && m.length() <= moves.size) return false
        reset(dg, d.optInt("t"))
        for (i in 0 until m.length()) m.getJSONArray(i).let { a ->
            moves.add(intArrayOf(a.getInt(0), a.getInt(1), a.getInt(2))); cells[a.getInt(1) * N + a.getInt(0)] = a.getInt(2)
        }
        if (moves.isNotEmpty()) first = moves[0][2]
        over = d.optInt("o") == 1; winner = d.optInt("w"); wins[1] = d.optInt("a"); wins[2] = d.optInt("b")
        return true
    }

    companion object { const val N = 15 }
}

class GomokuActivity : Activity() {
    lateinit var board: GomokuBoard; private set
    private var peerName = "对方"
    private var up = true
    private var gone = false
    private var bound = false
    private lateinit var info: TextView
    private lateinit var score: TextView
    private lateinit var again: TextView
    private lateinit var grid: BoardView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // a stale notification, or a game that has ended and been closed: nothing to show
        if (Gomoku.st.phase != "playing" && Gomoku.st.phase != "ended") { finish(); return }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(CC.BG); setPadding(dp(12), dp(12), dp(12), dp(12))
        }
        col.addView(text("智斗五子棋·文房雅趣", 18f, CC.INK).apply { typeface = Typeface.DEFAULT_BOLD })
        info = text("", 16f, CC.BRAND); col.addView(info)
        grid = BoardView(this)
        col.addView(grid, LinearLayout.LayoutParams(-1, 0, 1f).apply { topMargin = dp(8); bottomMargin = dp(8) })
        score = text("", 13f, CC.SUB); col.addView(score)
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER
            again = button("再来一局", CC.BRAND) { send(board.newGame()); draw() }
            addView(again)
            addView(button("离开", CC.DARK) { ask() })
        })
        setContentView(col)
        bind()
    }

    // singleTop: the next game's start reaches the open window here
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Gomoku.st.phase == "playing" || Gomoku.st.phase == "ended") bind()
    }

    private fun bind() {
        val init = JSONObject(Gomoku.initJson())
        val gid = init.getString("gid")
        board = kept?.takeIf { it.gid == gid } ?: GomokuBoard(gid, init.getInt("side"), init.getInt("turn")).also { kept = it }
        peerName = init.getString("peerName"); up = true; gone = Gomoku.st.phase == "ended"; bound = true
        Gomoku.attach({ onData(it) }, { bound = false; finish() })
        Gomoku.windowReady()
        draw()
    }

    private fun onData(s: String) {
        val d = JSONObject(s)
        when (d.optString("k")) {
            "_link" -> { up = d.optBoolean("up"); if (up) send(board.state()) }
            "_gone" -> gone = true
            else -> board.apply(d)
        }
        draw()
    }

    private fun send(d: JSONObject?) { if (d != null) Gomoku.fromWindow(d.toString()) }

    private fun tap(x: Int, y: Int) {
        if (gone) return
        send(board.play(x, y)); draw()
    }

    private fun draw() {
        val b = board
        info.text = when {
            gone -> "「$peerName」已离开对局"
            b.over && b.winner == b.side -> "你赢了！"
            b.over && b.winner != 0 -> "「$peerName」赢了"
            b.over -> "平局"
            b.turn == b.side -> "轮到你落子"
            else -> "等「$peerName」落子"
        } + if (!up && !gone) " · 连接中断，正在重连…" else ""
        score.text = "你执${if (b.side == 1) "黑" else "白"} · 第 ${b.g + 1} 局 · 比分 ${b.wins[b.side]} : ${b.wins[3 - b.side]}"
        again.visibility = if (b.over && !gone) View.VISIBLE else View.GONE
        grid.invalidate()
    }

    /** 对局中离开要确认；已结束直接离开。 */
    private fun ask() {
        if (Gomoku.st.phase == "playing" && !board.over && !gone)
            AlertDialog.Builder(this).setMessage("离开对局？对方会看到你已离开")
                .setPositiveButton("离开") { _, _ -> leave() }.setNegativeButton("继续下", null).show()
        else leave()
    }

    private fun leave() {
        if (bound) Gomoku.windowClosed(true)
        bound = false; finish()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (bound) ask() else finish() }

    override fun onDestroy() {
        if (bound) Gomoku.windowClosed(false)
        super.onDestroy()
    }

    /** 棋盘：方形，15 条线，交点落子，最后一手带红点；点哪个格子就落在哪个交点。 */
    private inner class BoardView(ctx: Context) : View(ctx) {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun onMeasure(w: Int, h: Int) {
            val s = minOf(MeasureSpec.getSize(w), MeasureSpec.getSize(h))
            setMeasuredDimension(s, s)
        }

        override fun onDraw(c: Canvas) {
            val n = GomokuBoard.N; val cell = width / n.toFloat(); val half = cell / 2
            p.style = Paint.Style.FILL; p.color = WOOD
            c.drawRect(0f, 0f, width.toFloat(), height.toFloat(), p)
            p.color = CC.INK; p.strokeWidth = dp(1).toFloat()
            for (i in 0 until n) {
                val o = half + i * cell
                c.drawLine(half, o, width - half, o, p); c.drawLine(o, half, o, height - half, p)
            }
            if (!::board.isInitialized) return
            for (m in board.moves) {
                val x = half + m[0] * cell; val y = half + m[1] * cell
                p.style = Paint.Style.FILL; p.color = if (m[2] == 1) CC.INK else CC.CARD
                c.drawCircle(x, y, cell * 0.45f, p)
                p.style = Paint.Style.STROKE; p.color = CC.INK
                c.drawCircle(x, y, cell * 0.45f, p)
            }
            board.moves.lastOrNull()?.let {
                p.style = Paint.Style.FILL; p.color = CC.BAD
                c.drawCircle(half + it[0] * cell, half + it[1] * cell, cell * 0.12f, p)
            }
        }

        override fun onTouchEvent(e: MotionEvent): Boolean {
            if (e.action == MotionEvent.ACTION_UP && width > 0) {
                val cell = width / GomokuBoard.N.toFloat()
                tap((e.x / cell).toInt().coerceIn(0, GomokuBoard.N - 1), (e.y / cell).toInt().coerceIn(0, GomokuBoard.N - 1))
            }
            return true
        }
    }

    private fun dp(v: Int) = px(this, v)

    private fun text(s: String, sp: Float, color: Int) = TextView(this).apply {
        text = s; textSize = sp; setTextColor(color); gravity = Gravity.CENTER
    }

    private fun button(label: String, fill: Int, onClick: () -> Unit) = text(label, 15f, CC.ON_BRAND).apply {
        background = Glass.pill(this@GomokuActivity, fill)
        setPadding(dp(18), dp(8), dp(18), dp(8))
        layoutParams = LinearLayout.LayoutParams(-2, -2).apply { setMargins(dp(6), 0, dp(6), 0) }
        Glass.jelly(this) { onClick() }
    }

    private companion object {
        const val WOOD = 0xFFE3C08D.toInt()
        /** the running game's board, so a window opened again (or its next game's start) finds it */
        var kept: GomokuBoard? = null
    }
}
