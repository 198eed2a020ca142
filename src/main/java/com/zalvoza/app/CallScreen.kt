/*
 * The full-screen call UI over the chat page. It shows itself when a call starts (calling or ringing), can be
 * minimised to ChatPage's slim call bar and expanded again, and when the call ends it shows the reason for a
 * moment (isEnded) before it hides. refresh() reads VoiceCall.st, sets the texts and the buttons that fit the
 * phase, and tells whether the screen is showing; during an active video call its background is clear, so the
 * video box under it shows through and takes the touches.
 */
package com.zalvoza.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class CallScreen(
    private val ctx: Context,
    private val onAnswer: () -> Unit,
    private val onChanged: () -> Unit,
    private val onPickTier: () -> Unit,
) {
    val view = FrameLayout(ctx)
    private var expanded = false
    private var ended = false
    private var lastPhase = "idle"
    private val hide = Runnable { ended = false; expanded = false; onChanged() }

    private fun px(v: Int) = px(ctx, v)
    private fun text(sp: Float) = TextView(ctx).apply { textSize = sp; setTextColor(Color.WHITE); gravity = Gravity.CENTER }
    private fun btn(label: String, bg: Int, onClick: () -> Unit) = text(15f).apply {
        text = label; typeface = Typeface.DEFAULT_BOLD
        setPadding(px(16), px(10), px(16), px(10)); background = ctx.shape(bg, 22f)
        setOnClickListener { onClick() }
    }

    private val who = text(24f).apply { typeface = Typeface.DEFAULT_BOLD }
    private val info = text(14f).apply { setTextColor(0xFFD8CFC6.toInt()) }
    private val answer = btn("接听", CC.OK) { onAnswer() }
    private val end = btn("挂断", CC.BAD) { if (VoiceCall.st.phase == "ringing") VoiceCall.decline() else VoiceCall.hangup() }
    private val mute = btn("静音", 0x66FFFFFF) { VoiceCall.mute(!VoiceCall.st.muted) }
    private val speaker = btn("扬声器", 0x66FFFFFF) { VoiceCall.speaker(!VoiceCall.st.speakerOn) }
    private val tier = btn("画质", 0x66FFFFFF) { onPickTier() }
    private val mini = btn("收起", 0x66FFFFFF) { minimize() }

    init {
        view.visibility = View.GONE
        view.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(16), px(72), px(16), 0)
            addView(who); addView(info, LinearLayout.LayoutParams(-2, -2).apply { topMargin = px(8) })
        }, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        view.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
            for (b in listOf(mini, tier, speaker, mute, answer, end))
                addView(b, LinearLayout.LayoutParams(-2, -2).apply { setMargins(px(5), 0, px(5), 0) })
        }, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM).apply { bottomMargin = px(48) })
    }

    fun expand() { if (VoiceCall.st.phase == "idle") return; expanded = true; onChanged() }

    fun minimize() { view.removeCallbacks(hide); ended = false; expanded = false; onChanged() }

    /** True while the screen shows a call that has just ended. */
    fun isEnded(): Boolean = ended

    /** Re-reads VoiceCall.st; returns whether the screen is showing. */
    fun refresh(): Boolean {
        val st = VoiceCall.st
        val phase = st.phase
        if (phase != lastPhase) {
            if (lastPhase == "idle") { view.removeCallbacks(hide); ended = false; expanded = true }
            else if (phase == "idle" && expanded) { ended = true; view.postDelayed(hide, 1500) }
            lastPhase = phase
        }
        val name = Link.pairs().firstOrNull { it.id == st.peerId }?.name ?: "对方"
        if (phase != "idle") who.text = name
        val s = ((System.currentTimeMillis() - st.since) / 1000).coerceAtLeast(0)
        info.text = when (phase) {
            "calling" -> "正在呼叫…"
            "ringing" -> if (st.video) "邀请你视频通话" else "邀请你语音通话"
            "active" -> "%02d:%02d".format(s / 60, s % 60) + (if (st.video) " · " + VideoTiers.of(st.tier).name else "") + (if (st.muted) " · 已静音" else "")
            else -> st.reason.ifEmpty { "通话已结束" }
        }
        val active = phase == "active"
        answer.visibility = if (phase == "ringing") View.VISIBLE else View.GONE
        end.visibility = if (phase == "idle") View.GONE else View.VISIBLE
        end.text = when (phase) { "ringing" -> "拒绝"; "calling" -> "取消"; else -> "挂断" }
        mute.visibility = if (active) View.VISIBLE else View.GONE
        mute.text = if (st.muted) "取消静音" else "静音"
        speaker.visibility = if (active && !st.video) View.VISIBLE else View.GONE
        speaker.text = if (st.speakerOn) "听筒" else "扬声器"
        tier.visibility = if (active && st.video) View.VISIBLE else View.GONE
        mini.visibility = if (phase == "idle") View.GONE else View.VISIBLE
        val clear = active && st.video
        view.setBackgroundColor(if (clear) Color.TRANSPARENT else CC.DARK)
        who.visibility = if (clear) View.GONE else View.VISIBLE
        view.isClickable = !clear
        val shown = expanded && (phase != "idle" || ended)
        view.visibility = if (shown) View.VISIBLE else View.GONE
        return shown
    }
}
