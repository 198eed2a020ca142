/*
 * Screen mirroring on the home screen (MainActivity): the 投屏 chooser behind a peer card and ChatPage's
 * 屏幕共享 (push my screen or pull theirs, a preset of PRESETS, sound, control grant or request), incoming
 * push/pull requests, the MediaProjection consent and ScreenSource on the showing side (ScreenService holds
 * the projection), and the full-screen viewer: a TextureView fed by ScreenSink, with a DragBox toolbar
 * (停止, 遥控). The viewer's zoom state lives on MainActivity, where GestureListener and ScaleListener read
 * it; geom() and applyTransform() here do the arithmetic. Link.busy and Link.holdWifi are on while mirroring.
 */
package com.zalvoza.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Matrix
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import kotlin.math.hypot
import org.json.JSONObject

class Mirror(private val a: MainActivity) {
    /** The viewer, added full screen over the activity's content while a peer's screen is shown. */
    private val view = FrameLayout(a).apply { setBackgroundColor(Color.BLACK) }
    private var tv: TextureView? = null
    private var sink: ScreenSink? = null
    private var vidW = 0
    private var vidH = 0
    private var control = false
    private var downX = 0f
    private var downY = 0f
    private var downT = 0L
    private var onConsent: ((Int, Intent?) -> Unit)? = null
    private val gest by lazy { GestureDetector(a, GestureListener(a)) }

    /** The chooser behind a peer's 投屏 and ChatPage's 屏幕共享. */
    fun choose(p: Paired) {
        fun radio(s: String) = RadioButton(a).apply { text = s; id = View.generateViewId() }
        val push = radio("把我的屏幕投给对方").apply { isChecked = true }
        val presets = RadioGroup(a)
        val desc = TextView(a).apply { textSize = 12f; setTextColor(C.SUB) }
        PRESETS.forEachIndexed { i, pr -> presets.addView(radio(pr.label).apply { isChecked = i == 1 }) }
        presets.setOnCheckedChangeListener { g, id -> desc.text = PRESETS[g.indexOfChild(g.findViewById(id))].desc }
        val audio = Switch(a).apply { text = "同时传声音" }
        val ctl = Switch(a).apply { text = "远程控制（投屏时允许对方操作我的手机，查看时申请操作对方）" }
        val col = LinearLayout(a).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(a, 20), px(a, 8), px(a, 20), 0)
            addView(RadioGroup(a).apply { addView(push); addView(radio("查看对方的屏幕")) })
            addView(TextView(a).apply { text = "画质"; setTextColor(C.PRIMARY) }); addView(presets); addView(desc)
            addView(audio); addView(ctl)
        }
        AlertDialog.Builder(a).setTitle("屏幕共享 · ${p.name}").setView(ScrollView(a).apply { addView(col) })
            .setPositiveButton("开始") { _, _ ->
                val i = presets.indexOfChild(presets.findViewById(presets.checkedRadioButtonId))
                busy(true)
                if (push.isChecked) showScreen(PRESETS[i], audio.isChecked, {
                    Session.connect(p.ip, p.port, p.pin, "push", Link.name, if (ctl.isChecked) "grant" else "")
                        .also { it.ctlAllowed = ctl.isChecked }
                }) { Link.status("没有获得录屏授权") }
                else pull(p, i, audio.isChecked, ctl.isChecked)
            }
            .setNegativeButton("取消", null).show()
    }

    private fun pull(p: Paired, preset: Int, audio: Boolean, ctl: Boolean) {
        Link.status("正在等「${p.name}」同意…")
        thread(isDaemon = true) {
            try {
                val se = Session.connect(p.ip, p.port, p.pin, "pull", Link.name, if (ctl) "req" else "",
                    JSONObject().put("preset", preset).put("audio", audio))
                Link.main.post { watch(se) }
            } catch (e: Exception) { Link.main.post { busy(false) }; Link.status("无法查看对方屏幕：${e.message}") }
        }
    }

    /** A peer's push or pull (Link.Listener.onIncoming, main thread): ask, then accept or reject on a worker. */
    fun onIncoming(se: Session): Boolean {
        if (se.mode != "push" && se.mode != "pull") return false
        val push = se.mode == "push"
        val allow = Switch(a).apply { text = "允许对方远程控制我的手机"; setPadding(px(a, 20), 0, px(a, 20), 0) }
        val b = AlertDialog.Builder(a).setCancelable(false)
            .setTitle(if (push) "「${se.peerName}」想把屏幕投给你" else "「${se.peerName}」想查看你的屏幕")
            .setNegativeButton("拒绝") { _, _ -> thread(isDaemon = true) { se.reject("对方拒绝了") } }
        if (push && se.canControl) b.setMessage("对方允许你远程控制他的手机")
        if (!push && se.ctlReq) b.setView(allow)
        b.setPositiveButton(if (push) "观看" else "允许") { _, _ ->
            busy(true)
            if (push) thread(isDaemon = true) {
                try { se.accept(); Link.main.post { watch(se) } } catch (e: Exception) {
                    Link.main.post { busy(false) }; Link.status("无法观看对方屏幕：${e.message}")
                    se.reject("对方无法开始观看")
                }
            } else {
                se.ctlAllowed = allow.isChecked
                Link.pendingPull = se
                val h = se.hello
                showScreen(PRESETS.getOrElse(h?.optInt("preset", 1) ?: 1) { PRESETS[1] }, h?.optBoolean("audio") == true,
                    { Link.pendingPull!!.also { Link.pendingPull = null; it.accept() } }) {
                    Link.pendingPull?.let { s -> Link.pendingPull = null; thread(isDaemon = true) { s.reject("对方没有同意录屏") } }
                }
            }
        }.show()
        return true
    }

    /** Consent, the projection service, then [open] (dial or accept) on a worker, and ScreenSource on its session. */
    private fun showScreen(preset: Preset, audio: Boolean, open: () -> Session, refused: () -> Unit) {
        if (audio && a.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
            a.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 3)
        onConsent = { code, data ->
            if (code != Activity.RESULT_OK || data == null) { busy(false); refused() }
            else ScreenService.start(a, code, data) { ctx, mp ->
                thread(isDaemon = true) {
                    try { val se = open(); Link.main.post { run(ctx, mp, se, preset, audio) } }
                    catch (e: Exception) {
                        mp.stop(); Link.main.post { ScreenService.stop(ctx); busy(false) }
                        Link.status("屏幕共享失败：${e.message}")
                    }
                }
            }
        }
        a.startActivityForResult((a.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager).createScreenCaptureIntent(), REQ)
    }

    /** MainActivity.onActivityResult: true when it was the consent. */
    fun onResult(req: Int, code: Int, data: Intent?): Boolean {
        if (req != REQ) return false
        onConsent?.also { onConsent = null }?.invoke(code, data)
        return true
    }

    private fun run(ctx: Context, mp: MediaProjection, se: Session, preset: Preset, audio: Boolean) {
        val src = ScreenSource(ctx, mp, se, preset, audio) { reason ->
            ScreenService.stop(ctx); busy(false); Link.status("屏幕共享已结束：$reason")
        }
        ScreenService.source = src
        Link.status("正在把屏幕共享给「${se.peerName}」")
        try { src.start() } catch (e: Exception) { src.stop("无法开始屏幕共享：${e.message}") }
    }

    private fun busy(on: Boolean) { Link.busy = on; Link.holdWifi(on) }

    /** The viewer of a peer's screen on [se]. */
    private fun watch(se: Session) {
        busy(true)
        a.mode = 1; a.panX = 0f; a.panY = 0f; a.manualRel = 1f; vidW = 0; vidH = 0; control = false
        val t = TextureView(a)
        tv = t
        t.setOnTouchListener { _, e -> touch(se, e); true }
        t.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> a.applyTransform() }
        val s = ScreenSink(se, t, { w, h -> vidW = w; vidH = h; a.applyTransform() }) { reason ->
            sink = null; tv = null; view.removeAllViews(); (view.parent as? ViewGroup)?.removeView(view)
            busy(false); Link.status("屏幕共享已结束：$reason")
        }
        sink = s
        val bar = DragBox(a, Link.prefs, "mirror", pill = true)
        fun btn(label: String, click: (TextView) -> Unit) =
            TextView(a).apply { text = label; styleBarButton(this); setOnClickListener { click(this) } }
        bar.addView(btn("停止") { s.stop("已停止观看") })
        bar.addView(btn("遥控：关") { b ->
            if (!se.canControl) Toast.makeText(a, "对方没有允许远程控制", Toast.LENGTH_SHORT).show()
            else { control = !control; b.text = if (control) "遥控：开" else "遥控：关" }
        })
        view.removeAllViews()
        view.addView(t, FrameLayout.LayoutParams(-1, -1))
        view.addView(bar, FrameLayout.LayoutParams(-2, -2, Gravity.TOP or Gravity.END).apply { setMargins(0, px(a, 12), px(a, 12), 0) })
        if (view.parent == null) a.addContentView(view, FrameLayout.LayoutParams(-1, -1))
        s.start()
    }

    /** Back key: stops the viewer when it is open. */
    fun back(): Boolean { if (view.parent == null) return false; sink?.stop("已停止观看"); return true }

    /** Zoom and pan, or with 遥控 on a tap or swipe sent as a type-22 packet in picture fractions. */
    private fun touch(se: Session, e: MotionEvent) {
        if (!control) { a.scaleDet.onTouchEvent(e); gest.onTouchEvent(e); return }
        if (e.actionMasked == MotionEvent.ACTION_DOWN) { downX = e.x; downY = e.y; downT = e.eventTime }
        if (e.actionMasked != MotionEvent.ACTION_UP) return
        val p0 = frac(downX, downY) ?: return
        val p1 = frac(e.x, e.y) ?: return
        val j = JSONObject().put("x", p0[0]).put("y", p0[1])
        if (hypot(e.x - downX, e.y - downY) < ViewConfiguration.get(a).scaledTouchSlop) j.put("t", "tap")
        else j.put("t", "swipe").put("x2", p1[0]).put("y2", p1[1]).put("ms", e.eventTime - downT)
        se.sendHi(P.jsonPkt(22, j))
    }

    /** A point on the view as fractions of the picture (through the inverse of the view's matrix), null outside. */
    private fun frac(x: Float, y: Float): FloatArray? {
        val t = tv ?: return null
        val inv = Matrix()
        if (t.width <= 0 || t.height <= 0 || !t.getTransform(null).invert(inv)) return null
        val pt = floatArrayOf(x, y).also { inv.mapPoints(it) }
        val f = floatArrayOf(pt[0] / t.width, pt[1] / t.height)
        return f.takeIf { it.all { v -> v in 0f..1f } }
    }

    /** [fit scale, fill/fit ratio, current zoom relative to fit]; null until the video and view sizes are known. */
    fun geom(): FloatArray? {
        val t = tv ?: return null
        val ww = t.width.toFloat(); val wh = t.height.toFloat()
        if (vidW <= 0 || vidH <= 0 || ww <= 0f || wh <= 0f) return null
        val s0 = minOf(ww / vidW, wh / vidH)
        val af = maxOf(ww / vidW, wh / vidH) / s0
        return floatArrayOf(s0, af, when (a.mode) { 2 -> af; 3 -> a.manualRel; else -> 1f })
    }

    /** The TextureView stretches the picture over itself; the matrix scales it to s0 × zoom, centred, plus the pan. */
    fun applyTransform() {
        val g = geom() ?: return
        val t = tv ?: return
        val ww = t.width.toFloat(); val wh = t.height.toFloat()
        val vw = vidW * g[0] * g[2]; val vh = vidH * g[0] * g[2]
        val mx = maxOf(0f, (vw - ww) / 2f); val my = maxOf(0f, (vh - wh) / 2f)
        a.panX = a.panX.coerceIn(-mx, mx); a.panY = a.panY.coerceIn(-my, my)
        t.setTransform(Matrix().apply { setScale(vw / ww, vh / wh); postTranslate((ww - vw) / 2f + a.panX, (wh - vh) / 2f + a.panY) })
    }

    private companion object { const val REQ = 44 }
}
