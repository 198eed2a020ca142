/*
 * Runs a two-player gomoku session through the phases idle, inviting, invited, playing and ended,
 * and exchanges small JSON signals with the peer over the chat hub's game channel. Inbound signals
 * and most window calls are re-posted to the main-thread handler, so state changes and timers all
 * run on one thread. Three timers (invite retry, invite expiry and a one-second link check) are
 * kept in fields, and cancelTimers clears them before every reset or game start. Data for the game
 * window waits in inbox until attach and windowReady have both run.
 */
package com.zalvoza.app

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import java.security.SecureRandom
import org.json.JSONException
import org.json.JSONObject

/**
 * 五子棋对局宿主：维护对局状态机，经 ChatHub 的游戏信令与对方通信，
 * 并在游戏窗口与网络之间转发数据。窗口关着时状态照常保留，重开后从内存队列补发。
 *
 * 信令（装进 ChatHub 的 game 体发送）：
 *  · invite  发起  { op, gid, side, turn }   side/turn 以发起方视角给出
 *  · accept/reject/busy/end                   局生命周期
 *  · g       游戏数据  { op, gid, d }         d 经 sanitizeGameData 清洗
 */
object Gomoku : ChatHub.GameSink {

  /** 对局状态，供界面读取。 */
  class State {
    @Volatile var phase = "idle"     // idle | inviting | invited | playing | ended
    @Volatile var peerId: String? = null
    @Volatile var gid = ""
    /**
     * While invited, this holds the inviter's side as received; accept() flips it when the game
     * begins.
     */
    @Volatile var side = 1           // 我方棋子：1 或 2
    @Volatile var turn = 1           // 先落子的一方：1 或 2
    @Volatile var host = false       // 我是发起方
    @Volatile var reason = ""        // 最近一次结束/重置的原因
    @Volatile var up = true          // 与对方的连接是否在线
  }

  val st = State()
  /**
   * Always invoked through emit(), so listeners run on the main thread.
   */
  @Volatile var onChange: (() -> Unit)? = null       // 状态变化回调

  /** ChatNet 提供的聊天通道。 */
  private fun hub(): ChatHub = ChatNet.hub
  private val ui = Handler(Looper.getMainLooper())
  private val rnd = SecureRandom()
  /**
   * Each timer field keeps its pending runnable so cancelTimers can remove it from the handler.
   */
  private var timeoutRun: Runnable? = null
  private var inviteRun: Runnable? = null
  private var tickRun: Runnable? = null

  /**
   * Set only after sig() returns true, so a failed send is retried on the next one-second tick.
   */
  private var inviteSent = false

  /**
   * Posting lets any caller thread trigger a UI refresh safely on the main looper.
   */
  private fun emit() { ui.post { onChange?.invoke() } }

  /**
   * Falls back to the generic label when the id is null or matches no pair.
   */
  fun nameOf(id: String?): String = Link.pairs().find { it.id == id }?.name ?: "对方"

  // ====== 发送 ======

  /** 把一条游戏信令交给通道发送；失败或出错时返回 false。 */
  private fun sig(toId: String, obj: JSONObject): Boolean {
    // A thrown send is treated as failure, so the invite loop keeps retrying instead of crashing.
    return try { hub().sendGame(toId, obj) } catch (_: Exception) { false }
  }

  private fun sigOp(toId: String, op: String, gid: String) =
    sig(toId, JSONObject().put("op", op).put("gid", gid))

  /**
   * Eight random bytes become sixteen lowercase hex characters; for example, byte 0x0a contributes
   * "0a".
   */
  private fun newGid(): String {
    val b = ByteArray(8)
    rnd.nextBytes(b)
    return b.joinToString("") { "%02x".format(it) }
  }

  /** 把自己注册为 ChatHub 的游戏信令接收者。 */
  fun install() { hub().game = this }

  // ====== 状态机 ======

  private fun cancelTimers() {
    timeoutRun?.let { ui.removeCallbacks(it) }; timeoutRun = null
    inviteRun?.let { ui.removeCallbacks(it) }; inviteRun = null
    tickRun?.let { ui.removeCallbacks(it) }; tickRun = null
  }

  private fun reset(reason: String, closeWin: Boolean) {
    cancelTimers()
    // This is read before phase is overwritten, because only a playing or ended session can have
    // an open window to close.
    val wasPlaying = st.phase == "playing" || st.phase == "ended"
    st.phase = "idle"; st.peerId = null; st.gid = ""; st.reason = reason
    if (closeWin && wasPlaying) closer?.invoke()
    emit()
  }

  /** 开局。收/发双方都调它，角色由 host 决定。 */
  private fun begin(side: Int, host: Boolean) {
    cancelTimers()
    st.phase = "playing"; st.side = side; st.host = host; st.reason = ""
    // This drops the previous game's queued data and forces a fresh windowReady before anything
    // reaches the new window.
    st.up = true; winReady = false; inbox.clear()
    showWindow(true)
    // 连接状态心跳：状态变化时通知窗口，断开时尝试重连。
    val run = object : Runnable {
      override fun run() {
        // The loop also stops by itself once the phase leaves playing, even if cancelTimers was
        // not called.
        if (st.phase != "playing") return
        val pid = st.peerId ?: return
        val up = hub().isConnected(pid)
        if (up != st.up) {
          st.up = up
          // "_link" messages are generated locally and go only to the window, never to the peer.
          deliver(JSONObject().put("k", "_link").put("up", up))
        }
        // While the peer is down, a reconnect is requested on every one-second tick.
        if (!up) hub().ensure(pid)
        ui.postDelayed(this, 1000)
      }
    }
    tickRun = run
    ui.postDelayed(run, 1000)
    emit()
  }

  // ====== 窗口 ======

  /** 打开游戏窗口；开局时若没有界面监听者，则改发通知。 */
  fun showWindow(fromBegin: Boolean = false) {
    if (st.phase != "playing" && st.phase != "ended") return
    val ctx: Context = Link.app
    // The notification replaces the window only at game start; an explicit call always tries to
    // start the activity.
    if (fromBegin && Link.listener == null) {
      Notice.game(
        "智斗五子棋·文房雅趣",
        "与「${nameOf(st.peerId)}」的对局已开始，点开进入棋盘",
        true
      )
      return
    }
    try {
      ctx.startActivity(
        Intent(ctx, GomokuActivity::class.java)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      )
    } catch (_: Exception) {
      // 启动失败时忽略
    }
  }

  // ====== 来自 UI 的意图 ======

  /** 发出邀请。返回是否已进入 inviting。 */
  fun invite(peerId: String): Boolean {
    // 只有闲置或刚结束才能邀
    if (st.phase != "idle" && st.phase != "ended") return false
    if (st.phase == "ended") { reset("", true); sink = null; closer = null; winReady = false } // 先收掉上一局的窗口
    val gid = newGid()
    st.phase = "inviting"; st.peerId = peerId; st.gid = gid; st.reason = ""
    // Side and first turn are drawn at random here and sent to the peer from the inviter's point
    // of view.
    st.side = if (rnd.nextBoolean()) 1 else 2
    st.turn = if (rnd.nextBoolean()) 1 else 2
    st.host = true
    inviteSent = false // 邀请成功发出一次即止；发不出则每秒重试
    // 确保通道在线，再每秒尝试发邀请，超过 40 秒放弃
    ChatNet.start()
    val t0 = System.currentTimeMillis()
    val r = object : Runnable {
      override fun run() {
        if (st.phase != "inviting" || st.gid != gid) return
        // The deadline counts from invite(), not from the first send. After 40 s without an
        // accept, the peer is told "end" and the state resets.
        if (System.currentTimeMillis() - t0 > 40_000L) {
          sigOp(peerId, "end", gid)
          reset("对方没有回应邀请", false)
          return
        }
        if (!inviteSent) {
          if (sig(peerId, JSONObject().put("op", "invite").put("gid", gid)
              .put("side", st.side).put("turn", st.turn))) inviteSent = true
        }
        // Rescheduling continues after a successful send, so the timeout check keeps running until
        // the phase or gid changes.
        ui.postDelayed(this, 1000)
      }
    }
    inviteRun = r
    emit()
    // The first attempt runs synchronously, so the invite can go out before invite() returns.
    r.run()
    return true
  }

  fun cancelInvite() {
    if (st.phase != "inviting") return
    st.peerId?.let { sigOp(it, "end", st.gid) }
    reset("已取消邀请", false)
  }

  fun accept() {
    if (st.phase != "invited") return
    val p = st.peerId ?: return
    sigOp(p, "accept", st.gid)
    // Example: if the inviter picked side 1, the invitee begins on side 2 as a non-host.
    begin(if (st.side == 1) 2 else 1, false)
  }

  fun decline() {
    if (st.phase != "invited") return
    st.peerId?.let { sigOp(it, "reject", st.gid) }
    reset("已拒绝", false)
  }

  private fun leave() {
    if (st.phase != "playing") return
    st.peerId?.let { sigOp(it, "end", st.gid) }
    reset("你已离开对局", false)
  }

  /** 配对被删除：若正与其邀请或对局，立即结束。 */
  fun peerGone(peerId: String) {
    ui.post {
      // Because this runs inside a post, the check sees any state changes from signals queued
      // earlier.
      if (st.peerId == peerId && st.phase != "idle") {
        reset("已取消配对", true) // 连窗口一起关掉
      }
    }
  }

  // ====== 入站（来自 ChatHub，转到主线程处理）======

  override fun onSignal(peerId: String, m: ChatCrypto.Plain) {
    ui.post { handle(peerId, m) }
  }

  private fun handle(peerId: String, m: ChatCrypto.Plain) {
    if (m.op == "invite") {
      val cur = st.phase
      if (cur == "idle") {
        st.phase = "invited"; st.peerId = peerId; st.gid = m.gid
        st.side = m.side; st.turn = m.turn; st.host = false; st.reason = ""
        armInviteTimeout(peerId, m.gid)
        if (Link.listener == null)
          Notice.game("智斗五子棋·文房雅趣 · 邀请", "「${nameOf(peerId)}」邀请你来一局（点开应用回应）", false)
        emit()
      } else if (cur == "inviting" && st.peerId == peerId) {
        // On mutual invites, only the end with the larger id gives way and becomes invited. The
        // other end ignores this invite, and also ignores the following "end", because that
        // carries the abandoned gid.
        if (peerId < Link.id) { // 双方互邀：保留 id 较小一端的邀请
          sigOp(peerId, "end", st.gid)
          cancelTimers(); st.phase = "invited"; st.gid = m.gid
          st.side = m.side; st.turn = m.turn; st.host = false
          armInviteTimeout(peerId, m.gid)
          emit()
        }
      } else if (cur == "playing" && st.peerId == peerId && st.gid == m.gid) {
        // 对方重发了本局邀请，再回一次同意
        sigOp(peerId, "accept", m.gid)
      } else {
        // An invite from anyone else, or during any other phase, gets "busy" with the sender's
        // gid.
        sigOp(peerId, "busy", m.gid)
      }
      return
    }
    // Every non-invite signal must match both the current peer and the gid, so stale or foreign
    // games are ignored.
    if (st.peerId != peerId || st.gid != m.gid) return
    when (m.op) {
      "accept" -> if (st.phase == "inviting") begin(st.side, true)
      "reject" -> if (st.phase == "inviting") reset("对方拒绝了「智斗五子棋·文房雅趣」邀请", false)
      "busy"   -> if (st.phase == "inviting") reset("对方正忙（已有邀请或对局）", false)
      "g"      -> if (st.phase == "playing") { m.d?.let { deliver(it) } }
      "end"    -> when (st.phase) {
        "playing" -> {
          // 对方离开：不关窗口，通知窗口并进入结束态
          deliver(JSONObject().put("k", "_gone"))
          // peerId and gid are kept in the ended phase so the window can stay open;
          // windowClosed(true) later returns to idle.
          cancelTimers(); st.phase = "ended"; st.reason = "对方已离开对局"; emit()
        }
        "inviting" -> reset("对方没有接受邀请", false)
        "invited"  -> reset("对方取消了邀请", false)
      }
    }
  }

  /**
   * After 40 s in the invited phase the invite is dropped, but only if the gid still matches, so a
   * newer invitation survives.
   */
  private fun armInviteTimeout(peerId: String, gid: String) {
    val r = Runnable {
      if (st.phase == "invited" && st.gid == gid) {
        sigOp(peerId, "end", gid); reset("邀请已过期", false)
      }
    }
    timeoutRun = r
    ui.postDelayed(r, 40_000L)
  }

  // ====== 与游戏窗口通信 ======

  @Throws(JSONException::class)
  fun initJson(): String = JSONObject()
    .put("side", st.side).put("turn", st.turn).put("host", st.host)
    .put("peerName", nameOf(st.peerId)).put("gid", st.gid).toString()

  /** 窗口送来一条游戏数据：经 sanitizeGameData 清洗后发给对方。 */
  fun fromWindow(s: String) {
    ui.post {
      if (st.phase != "playing") return@post
      val p = st.peerId ?: return@post
      val d = try { JSONObject(s) } catch (_: Exception) { return@post }
      // Data that the sanitizer rejects (returns null for) is dropped silently and never sent.
      val sd = ChatCrypto.sanitizeGameData(d) ?: return@post
      sig(p, JSONObject().put("op", "g").put("gid", st.gid).put("d", sd))
    }
  }

  // 队列 + 当前绑定。窗口就绪前收到的数据先排队，windowReady() 时一次补发。
  private var sink: ((String) -> Unit)? = null
  private var closer: (() -> Unit)? = null
  private var winReady = false
  private val inbox = ArrayList<String>()

  private fun deliver(d: JSONObject) {
    val s = d.toString()
    val sk = sink
    if (winReady && sk != null) {
      sk.invoke(s)
    } else if (inbox.size < 500) {
      inbox.add(s)
    }
  }

  /** 游戏窗口起来时调：挂上 sink 与关闭回调，等 windowReady() 再补发积压。 */
  fun attach(sink: (String) -> Unit, close: () -> Unit) {
    this.sink = sink
    this.closer = close
    // Binding never delivers by itself; data keeps queuing until windowReady() flushes it.
    winReady = false
  }

  /** 页面就绪：标 ready 并把积压的数据全部送进去。 */
  fun windowReady() {
    ui.post {
      winReady = true
      // Queued items are delivered in arrival order before live delivery takes over.
      sink?.let { s -> for (item in inbox) s.invoke(item) }
      inbox.clear()
    }
  }

  /** 游戏窗口关闭时调。leaving 为真表示用户主动离开：对局中则离开对局，已结束则回到闲置。 */
  fun windowClosed(leaving: Boolean) {
    ui.post {
      // The window bindings are always cleared; only a leaving close changes the game state.
      sink = null; closer = null; winReady = false
      if (!leaving) return@post
      when (st.phase) {
        "playing" -> leave()          // 通知对方离开，自己结束对局
        "ended"   -> reset("", false) // 回到闲置
      }
    }
  }
}
