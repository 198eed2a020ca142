/*
 * Builds and runs a full-screen chat page for one paired device. It shows a header, an optional
 * bio strip, a call bar, a video area, a timeline of messages and file transfers, a sticker and
 * emoji panel and a composer. open sets the current peer, and every later render, send, recall or
 * call action reads that peer and acts through the chat hub, VoiceCall, FileXfer and Link. Outside
 * events come in through refresh and refreshCall, which rebuild the timeline and re-derive call
 * and video layout from VoiceCall.st. Video zoom, pan and full-screen fields are shared by the
 * gesture detectors, the layout listener and refreshCall, and they are reset whenever no active
 * video call remains.
 */
package com.zalvoza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.Outline
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.net.Uri
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.ViewTreeObserver
import android.view.animation.OvershootInterpolator
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.WindowInsetsCompat
import com.airbnb.lottie.LottieAnimationView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * 与一台已配对设备的聊天页：消息/文件时间线、贴纸与表情面板、语音/视频通话栏。
 */
class ChatPage(
    internal val ctx: Context,
    private val onBack: () -> Unit,
    private val onSendFile: (Paired) -> Unit,
    /** 连接方式里选了「屏幕共享」 */
    private val onScreen: (Paired) -> Unit,
    /** 点了底部输入框（表情面板已先收起） */
    private val onFocusInput: () -> Unit,
    /** 录音权限闸门：拿到权限后执行传入的动作；默认直接执行 */
    private val withMic: (() -> Unit) -> Unit = { it() },
    /** 视频通话用：麦克风+摄像头权限闸门 */
    private val withMicCam: (() -> Unit) -> Unit = { it() },
    /** 视频全屏状态变化回调 */
    private val onVideoFull: (Boolean) -> Unit = {},
) {
    private val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT

    // Root of the page that the host adds to its layout. It starts GONE, open and close toggle it,
    // and refresh does nothing while it is hidden.
    val view = FrameLayout(ctx)
    // Peer currently open. It is null before open and after close, and every action method returns
    // early while it is null.
    private var peer: Paired? = null
    // Lets togglePanel decide between opening and closing; closePanel always resets it to false.
    private var panelOpen = false
    private var tab = 0   // 0=贴纸包；1..=EMOJI_GROUPS
    // Full-screen call UI layered over the page. Its callbacks answer through the permission gate
    // that matches the call type (camera plus mic for video), re-run refreshCall, and open the
    // quality picker in in-call mode.
    private val callScreen = CallScreen(ctx,
        { (if (VoiceCall.st.video) withMicCam else withMic).invoke { VoiceCall.answer() } },
        { refreshCall() },
        { pickTier(true) })
    internal var vidMode = 0   // 画面缩放档：0=自动（裁边不超过 22% 时填满）1=适应 2=填满 3=手动（捏合）
    private var fullApplied = false   // 当前是否已处于全屏布局（applyFull 防重复）
    private var cutL = 0; private var cutT = 0; private var cutR = 0; private var cutB = 0   // 刘海/挖孔避让（displayCutout insets）
    internal var vidPanX = 0f; internal var vidPanY = 0f   // 画面平移量
    internal var vidManual = 1.0f   // 手动档(mode 3)的倍数
    private var vidW = 0; private var vidH = 0   // 最近一帧远端视频尺寸
    private var vidFull = false    // 视频全屏状态
    private var wasConn = false        // 上次是否已 connected（侦测"刚连上"→播放 Lottie 对勾动画）
    // Timestamp of the newest timeline item at the previous render. render compares against it to
    // spot a fresh item of mine and scroll to it; 0 means nothing has been rendered yet.
    private var lastNewestTs = 0L
    // Check-mark animation centred over the page. It plays once when render sees the peer become
    // connected and is hidden again 1750 ms later.
    private val checkLottie = LottieAnimationView(ctx).apply {
        setAnimation("lottie/check.json"); repeatCount = 0; visibility = View.GONE
    }
    // Hour:minute stamp for every message and file row; the date chips show the day separately.
    private val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())

    private fun px(v: Int) = px(ctx, v)
    val peerId: String? get() = peer?.id
    // Shared text factory for nearly every label on the page. Size is in sp, and bold only
    // switches to the default bold typeface.
    private fun tv(t: String, sp: Float, color: Int = CC.INK, bold: Boolean = false): TextView =
        TextView(ctx).apply { text = t; textSize = sp; setTextColor(color); if (bold) typeface = Typeface.DEFAULT_BOLD }
    /** 自绘图标按钮（IconView） */
    private fun iconBtn(kind: String, iconDp: Int, tint: Int, bg: Int?, stroke: Float = 2f, filled: Boolean = false, f: () -> Unit) =
        FrameLayout(ctx).apply {
            // The circle background is added only when a colour is given. The composer's smile and
            // clip buttons pass null and appear as bare icons.
            if (bg != null) background = circle(bg)
            addView(IconView(ctx, kind, tint, filled, stroke), FrameLayout.LayoutParams(px(iconDp), px(iconDp), Gravity.CENTER))
            isClickable = true; setOnClickListener { f() }
        }

    /** 系统 sans-serif-medium */
    private fun mediumFont(): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    /** 衬线 500 重 */
    private fun serifMedium(): Typeface = Typeface.create(Typeface.SERIF, 500, false)
    // Rounded clickable label for the call bar. refreshCall changes its text in place, for example
    // mute versus unmute.
    private fun pill(s: String, bg: Int, textColor: Int, onClick: () -> Unit) = tv(s, 13f, textColor, true).apply {
        gravity = Gravity.CENTER; setPadding(px(12), px(6), px(12), px(6))
        background = ctx.shape(bg, 14f)
        setOnClickListener { onClick() }
    }
    // 视频覆盖层按钮：半透黑底 + 白色粗体字
    private fun vpill(s: String, bg: Int = Color.parseColor("#99000000"), onClick: () -> Unit) = tv(s, 12.5f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER; setPadding(px(11), px(6), px(11), px(6))
        background = ctx.shape(bg, 14f)
        setOnClickListener { onClick() }
    }

    // Circle that holds the peer picture. applyAvatar replaces its background with either the
    // custom image or the platform icon layered on the base circle.
    private val avatar = tv("", 18f, CC.AVATAR_FG).apply {
        gravity = Gravity.CENTER; typeface = mediumFont(); background = circle(CC.AVATAR_BG)
    }
    private val title = tv("", 18f, CC.INK).apply {
        typeface = serifMedium(); maxLines = 1; ellipsize = TextUtils.TruncateAt.END
    }
    // Connection line under the name, rewritten on every render. Tapping it opens the safety-code
    // dialog, which stays closed until a code exists.
    private val status = tv("", 11f, CC.SUB).apply {
        maxLines = 2; ellipsize = TextUtils.TruncateAt.END
        setOnClickListener { showSas() }
    }
    // Header row: back, avatar, a name and status column, then the connection chooser, send-file
    // and overflow menu buttons. The name column has weight 1, so it takes the leftover width and
    // ellipsizes.
    private val topBar = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(px(10), px(10), px(10), px(10))
        setBackgroundColor(CC.BG)
        addView(iconBtn("back", 20, CC.ICON, CC.HEAD_BTN) { onBack() }, LinearLayout.LayoutParams(px(36), px(36)))
        addView(avatar, LinearLayout.LayoutParams(px(44), px(44)).apply { marginStart = px(9) })
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_VERTICAL
            addView(title); addView(status)
        }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = px(11); marginEnd = px(4) })
        addView(iconBtn("handset", 20, CC.ICON, CC.HEAD_BTN) { chooseLink() }, LinearLayout.LayoutParams(px(36), px(36)).apply { marginStart = px(6) })
        addView(iconBtn("file", 20, CC.ICON, CC.HEAD_BTN) { peer?.let { onSendFile(it) } }, LinearLayout.LayoutParams(px(36), px(36)).apply { marginStart = px(6) })
        addView(iconBtn("more", 20, CC.ICON, CC.HEAD_BTN) { menu() }, LinearLayout.LayoutParams(px(36), px(36)).apply { marginStart = px(6) })
    }
    private val topLine = View(ctx).apply { setBackgroundColor(CC.LINE) }
    // 主页介绍条（点击看全文）
    private val bioBar = tv("", 14f, CC.INK).apply {
        visibility = View.GONE; maxLines = 3; ellipsize = TextUtils.TruncateAt.END
        setPadding(px(16), px(10), px(16), px(10))
        setBackgroundColor(Color.parseColor("#1AC96442"))
        // The strip is cut to three lines, so a tap shows the whole bio in a dialog.
        setOnClickListener {
            peer?.let { p ->
                AlertDialog.Builder(ctx).setTitle("${p.name} 的主页介绍").setMessage(Bio.peer(p.id))
                    .setPositiveButton("好", null).show()
            }
        }
    }

    private val callText = tv("", 13f, Color.WHITE).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    // Answering goes through the camera-plus-mic gate for video calls and the mic gate otherwise.
    // VoiceCall.answer runs only when the gate invokes it.
    private val callAns = pill("接听", Color.WHITE, Color.parseColor("#1F7A4D")) {
        (if (VoiceCall.st.video) withMicCam else withMic).invoke { VoiceCall.answer() }
    }
    private val callMute = pill("静音", Color.WHITE, Color.parseColor("#222222")) { VoiceCall.mute(!VoiceCall.st.muted) }
    // One button with three meanings. While ringing it declines; in every other phase it hangs up,
    // and refreshCall relabels it as reject, cancel or hang up.
    private val callEnd = pill("挂断", CC.BAD, Color.WHITE) {
        if (VoiceCall.st.phase == "ringing") VoiceCall.decline() else VoiceCall.hangup()
    }
    // Slim strip under the header during a call. refreshCall decides when it shows, its colour,
    // and which of the three buttons appear.
    private val callBar = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        visibility = View.GONE
        setPadding(px(14), px(8), px(10), px(8))
        setBackgroundColor(CC.DARK)
        addView(callText, LinearLayout.LayoutParams(0, WRAP, 1f))
        for (b in listOf(callAns, callMute, callEnd)) addView(b, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = px(6) })
    }

    // 视频通话画面区：远端帧 + 自拍小窗 + 底部按钮条
    private val remoteImg = ImageView(ctx).apply { scaleType = ImageView.ScaleType.MATRIX }
    private val vidHint = tv("等待对方画面…", 13f, Color.parseColor("#9FB3C2")).apply { gravity = Gravity.CENTER }
    // Local camera preview. clipToOutline clips the frame to the rounded background, and
    // refreshCall shows it only when the camera works and is switched on.
    private val selfImg = ImageView(ctx).apply {
        scaleType = ImageView.ScaleType.CENTER_CROP
        background = ctx.shape(Color.parseColor("#222222"), 10f, Color.WHITE, 1f)
        clipToOutline = true
    }
    private val vidInfo = tv("", 12.5f, Color.WHITE, true).apply {
        gravity = Gravity.CENTER; setPadding(px(11), px(6), px(11), px(6))
        background = ctx.shape(Color.parseColor("#99000000"), 14f)
        visibility = View.GONE
    }
    // Turns the camera to the opposite of its current state; refreshCall flips the label to match.
    private val vidCam = vpill("关摄像头") { VoiceCall.camera(!VoiceCall.st.camOn) }
    private val vidMute = vpill("静音") { VoiceCall.mute(!VoiceCall.st.muted) }.apply { visibility = View.GONE }
    private val vidHang = vpill("挂断", Color.parseColor("#D9381E")) { VoiceCall.hangup() }.apply { visibility = View.GONE }
    // Expands the call screen. The full-screen video layout then follows from refreshCall once
    // that screen reports it is showing.
    private val vidFullBtn = vpill("全屏") { callScreen.expand() }
    // Horizontally scrollable so that all six buttons stay reachable on narrow screens instead of
    // being squeezed.
    private val vidCtl: HorizontalScrollView = HorizontalScrollView(ctx).apply {   // 横滑按钮条（窄屏不挤）
        isHorizontalScrollBarEnabled = false; overScrollMode = View.OVER_SCROLL_NEVER
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // Opens the picker in in-call mode, so the choice changes the running call rather than
            // starting a new one.
            addView(vpill("画质") { pickTier(true) }, LinearLayout.LayoutParams(WRAP, WRAP))
            for (b in listOf(vpill("翻转") { VoiceCall.flipCamera() }, vidCam, vidMute, vidHang, vidFullBtn))
                addView(b, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = px(6) })
        }, FrameLayout.LayoutParams(WRAP, WRAP))
    }

    // 视频区手势：双指捏合=手动缩放，单指拖动=平移，双击切换缩放档（VidScaleListener / VidGestureListener）
    internal val vidScaleDet by lazy { ScaleGestureDetector(ctx, VidScaleListener(this)) }
    private val vidGest by lazy { GestureDetector(ctx, VidGestureListener(this)) }

    // Black video area. Every layout change re-places the overlays and re-fits the frame, because
    // both depend on the box size.
    private val videoBox = FrameLayout(ctx).apply {
        setBackgroundColor(Color.BLACK)
        visibility = View.GONE
        addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applyVidLayout(); applyVidScale() }
        setOnApplyWindowInsetsListener { v, insets ->
            val cut = WindowInsetsCompat.toWindowInsetsCompat(insets, v).getInsets(WindowInsetsCompat.Type.displayCutout())
            // Only a changed cutout triggers a relayout. The call is posted so layout params are
            // not changed during inset dispatch, and the insets are returned unconsumed.
            if (cut.left != cutL || cut.top != cutT || cut.right != cutR || cut.bottom != cutB) {
                cutL = cut.left; cutT = cut.top; cutR = cut.right; cutB = cut.bottom
                v.post { applyVidLayout() }
            }
            insets
        }
        addView(remoteImg, FrameLayout.LayoutParams(MATCH, MATCH))
        addView(vidHint, FrameLayout.LayoutParams(MATCH, MATCH))
        addView(selfImg, FrameLayout.LayoutParams(px(84), px(112), Gravity.BOTTOM or Gravity.END).apply { setMargins(px(10), px(10), px(10), px(10)) })
        addView(vidInfo, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.TOP or Gravity.START).apply { setMargins(px(10), px(10), px(10), px(10)) })
        addView(vidCtl, FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.START).apply { setMargins(px(10), px(10), px(104), px(10)) })
        // Both detectors see every event and the listener always returns true, so touches in the
        // video area never reach views behind it.
        setOnTouchListener { _, e -> vidScaleDet.onTouchEvent(e); vidGest.onTouchEvent(e); true }
    }

    // Timeline column; render clears it and fills it again on every pass.
    private val listBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(14), px(6), px(14), px(12))
    }
    private val scroll = ScrollView(ctx).apply {
        isVerticalScrollBarEnabled = false
        addView(listBox, FrameLayout.LayoutParams(MATCH, WRAP))
    }
    // applyFull hides this clipping wrapper rather than the scroll view when video goes full
    // screen.
    private val scrollWrap = FrameLayout(ctx).apply {
        clipChildren = true; clipToPadding = true
        addView(scroll, FrameLayout.LayoutParams(MATCH, MATCH))
    }

    // Content area under the tabs; renderPanel replaces all of its children on each tab change or
    // panel open.
    private val panelBody = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(px(8), px(4), px(8), px(8))
    }
    // 贴纸/表情面板：上方标签条，下方内容
    private val panel = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(CC.CARD)
        visibility = View.GONE
        addView(HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(px(8), px(6), px(8), px(6))
                (listOf("表情包") + ChatData.EMOJI_GROUPS.map { it.first }).forEachIndexed { i, s ->
                    addView(tv(s, 13.5f, CC.ICON, true).apply {
                        setPadding(px(12), px(6), px(12), px(6))
                        background = ctx.shape(CC.SAND, 14f)
                        // Index 0 is the sticker pack. Any index i of 1 or more maps to
                        // EMOJI_GROUPS[i - 1] in renderPanel.
                        setOnClickListener { tab = i; renderPanel() }
                    }, LinearLayout.LayoutParams(WRAP, WRAP).apply { marginEnd = px(6) })
                }
            })
        }, LinearLayout.LayoutParams(MATCH, WRAP))
        // A fixed 230dp body keeps the panel the same height on every tab; longer groups scroll
        // inside it.
        addView(ScrollView(ctx).apply { addView(panelBody, FrameLayout.LayoutParams(MATCH, WRAP)) }, LinearLayout.LayoutParams(MATCH, px(230)))
    }

    private val input = EditText(ctx).apply {
        hint = "发消息…"
        textSize = 15f
        setTextColor(CC.INK)
        setHintTextColor(CC.HINT)
        highlightColor = 0x40C96442
        maxLines = 4
        // Multi-line text with sentence capitals. At most four lines are visible before the field
        // scrolls.
        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        background = null
        gravity = Gravity.CENTER_VERTICAL
        setPadding(px(10), px(10), px(4), px(10))
        // The emoji panel closes first so it and the keyboard are never shown together; then the
        // host is notified.
        setOnClickListener { closePanel(); onFocusInput() }
    }
    private val composer = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(px(8), px(8), px(8), px(8))
        background = ctx.shape(CC.CARD, 28f, CC.BORDER_WARM, 1f)
        elevation = px(3).toFloat()
        outlineSpotShadowColor = CC.SHADOW
        outlineAmbientShadowColor = CC.SHADOW
        // Opens or closes the sticker and emoji panel, which also hides the keyboard when it
        // opens.
        addView(iconBtn("smile", 26, CC.TOOL, null, 1.6f) { togglePanel() }, LinearLayout.LayoutParams(px(44), px(44)))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            background = ctx.shape(CC.FIELD, 22f)
            minimumHeight = px(44)
            addView(input, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = px(8) })
            addView(iconBtn("clip", 22, CC.TOOL, null, 1.6f) { peer?.let { onSendFile(it) } }, LinearLayout.LayoutParams(px(40), px(44)).apply { marginEnd = px(6) })
        }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = px(2) })
        // Sends the typed text; send ignores blank input and anything over the length limit.
        addView(iconBtn("send", 22, CC.ON_BRAND, CC.SEND, 1.2f, true) { send() }, LinearLayout.LayoutParams(px(44), px(44)).apply { marginStart = px(8) })
    }

    // Assembles the page. The chat content sits in a vertical column, and the call screen and
    // check animation are added after it in the root frame so they draw on top.
    init {
        view.setBackgroundColor(CC.BG)
        view.visibility = View.GONE
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            addView(topBar, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(topLine, LinearLayout.LayoutParams(MATCH, px(1)).apply { marginStart = px(16); marginEnd = px(16) })
            addView(bioBar, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(callBar, LinearLayout.LayoutParams(MATCH, WRAP))
            // Video has weight 3 and the timeline weight 1, so during a video call the video gets
            // three quarters of the height left after the fixed rows. When full screen hides the
            // timeline, the video gets all of it.
            addView(videoBox, LinearLayout.LayoutParams(MATCH, 0, 3f))
            addView(scrollWrap, LinearLayout.LayoutParams(MATCH, 0, 1f))
            addView(panel, LinearLayout.LayoutParams(MATCH, WRAP))
            addView(composer, LinearLayout.LayoutParams(MATCH, WRAP).apply { setMargins(px(10), px(6), px(10), px(10)) })
            // 系统栏避让；底部取导航栏与输入法两者较高者
            setOnApplyWindowInsetsListener { v, insets ->
                val compat = WindowInsetsCompat.toWindowInsetsCompat(insets, v)
                val bars = compat.getInsets(WindowInsetsCompat.Type.systemBars())
                val ime = compat.getInsets(WindowInsetsCompat.Type.ime())
                // Example: a 48px nav bar and an 800px keyboard give a bottom padding of 800, so
                // the composer sits just above the keyboard instead of being pushed up by both.
                v.setPadding(bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
                insets
            }
        }
        view.addView(root, FrameLayout.LayoutParams(MATCH, MATCH))
        view.addView(callScreen.view, FrameLayout.LayoutParams(MATCH, MATCH))
        view.addView(checkLottie, FrameLayout.LayoutParams(px(120), px(120), Gravity.CENTER))
        view.post { view.applyPressFallback() }
        // Tapping the call text in the slim bar brings back the full call screen.
        callText.setOnClickListener { callScreen.expand() }
    }

    // Read on every access, so every call uses whatever ChatNet.hub holds at that moment.
    private val hub get() = ChatNet.hub

    // Starts a voice call only when no call exists and the peer appears in Link.peers. Behind the
    // mic gate, hub.ensure is called for the peer before VoiceCall.start.
    private fun toggleCall() {
        val p = peer ?: return
        if (VoiceCall.st.phase != "idle") { Toast.makeText(ctx, "已经有一通电话了", Toast.LENGTH_SHORT).show(); return }
        if (!Link.peers.containsKey(p.id)) { Toast.makeText(ctx, "对方当前不在线，无法通话", Toast.LENGTH_SHORT).show(); return }
        withMic { hub.ensure(p.id); VoiceCall.start(p.id) }
    }

    /**
     * 画质档选择器。inCall=true → 切换当前通话画质；
     * inCall=false → 记住所选档并以该档发起视频通话。
     * 极致档(native) 需确认，其余直选。
     */
    private fun pickTier(inCall: Boolean) {
        // The starting tier comes from the live call, or from the saved choice when idle. It is
        // clamped into the list so an out-of-range index still preselects a valid row.
        val cur = if (inCall) VoiceCall.st.tier else VideoTiers.saved()
        val tiers = VideoTiers.ALL
        val names = tiers.map { it.name }.toTypedArray()
        AlertDialog.Builder(ctx).setTitle("视频画质")
            .setSingleChoiceItems(names, cur.coerceIn(0, names.size - 1)) { d, which ->
                d.dismiss()
                // Kept as a lambda so native tiers can run it only after confirmation. In a call
                // it just switches tier; otherwise it saves the choice and starts a video call at
                // that tier behind the camera-plus-mic gate.
                val apply: () -> Unit = {
                    if (inCall) { VoiceCall.setTier(which) } else {
                        VideoTiers.save(which)
                        peer?.let { p -> withMicCam { hub.ensure(p.id); VoiceCall.start(p.id, true, which) } }
                    }
                }
                // Only native tiers ask for confirmation; cancelling leaves the tier and call
                // unchanged.
                if (VideoTiers.of(which).native) {
                    AlertDialog.Builder(ctx).setTitle(VideoTiers.of(which).name)
                        .setMessage("该模式为极致模式，对设备性能和网速要求极高，易出现黑屏、卡顿等问题，按需开启！\n\n原生分辨率、不限帧率、JPEG 质量 100；画面细节最多，但对设备性能和网速要求极高。")
                        .setPositiveButton("开启") { _, _ -> apply() }
                        .setNegativeButton("取消", null).show()
                } else apply()
            }.setNegativeButton("取消", null).show()
    }

    // 连接方式选择面板：屏幕共享 / 五子棋 / 语音通话 / 视频通话
    private fun chooseLink() {
        // Custom list dialog of four connection options. It returns at once when no peer is open.
        val p = peer ?: return
        data class Opt(val icon: String, val name: String, val desc: String, val run: () -> Unit)
        val opts = listOf(
            Opt("🖥", "屏幕共享", "看对方的屏幕，或把我的屏幕投给对方；可以申请远程控制。") { onScreen(p) },
            Opt("🎮", "智斗五子棋·文房雅趣", "向对方发起对战邀请，对方同意后各自打开独立的棋盘窗口，黑白随机，落子 / 悔棋 / 聊天实时同步。") { startGomoku() },
            Opt("📞", "语音通话", "无损音质（原始 PCM），不压缩，支持扬声器外放（已开启回声消除）。") { toggleCall() },
            Opt("📹", "视频通话", "音频同样无损，画面有四档画质可选，可开关摄像头。") { toggleVideoCall() },
        )
        // Declared before the rows so their click handlers can dismiss the dialog. It is assigned
        // right after create, before any row can be tapped.
        var dlg: AlertDialog? = null
        val typed = TypedValue()
        // Row press feedback comes from the theme's selectable background when that attribute
        // resolves to a resource; otherwise rows get no background.
        val ripple = if (ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, typed, true) && typed.resourceId != 0)
            ctx.getDrawable(typed.resourceId) else null
        val list = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(px(10), px(2), px(10), px(4))
            for ((i, opt) in opts.withIndex()) {
                // Divider between rows only, never above the first. Its height is about half a dp
                // but at least 1px; for example 1dp = 3px gives 3/2 + 1 = 2px.
                if (i > 0) addView(View(ctx).apply { setBackgroundColor(0x2E000000) }, LinearLayout.LayoutParams(MATCH, maxOf(1, px(1) / 2 + 1)).apply { marginStart = px(8); marginEnd = px(8) })
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(px(8), px(13), px(8), px(13))
                    // Each row gets its own copy from the constant state, because one Drawable
                    // instance holds press state and cannot serve several views.
                    if (ripple != null) background = ripple.constantState?.newDrawable() ?: ripple
                    isClickable = true
                    // Dismisses first and then runs the option, so any dialog the option opens is
                    // not stacked on this one.
                    setOnClickListener { dlg?.dismiss(); opt.run() }
                    addView(tv(opt.icon, 24f).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(px(40), WRAP))
                    addView(LinearLayout(ctx).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(tv(opt.name, 16f, CC.INK, true))
                        addView(tv(opt.desc, 13f, CC.SUB, false).apply { setLineSpacing(0f, 1.1f) }, LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = px(3) })
                    }, LinearLayout.LayoutParams(0, WRAP, 1f).apply { marginStart = px(4) })
                    addView(IconView(ctx, "chev", CC.SUB, false, 2f), LinearLayout.LayoutParams(px(16), px(16)).apply { marginStart = px(8) })
                }, LinearLayout.LayoutParams(MATCH, WRAP))
            }
        }
        val dialog = AlertDialog.Builder(ctx).setTitle("选择一种连接方式").setView(ScrollView(ctx).apply { addView(list, FrameLayout.LayoutParams(MATCH, WRAP)) }).setNegativeButton("取消", null).create()
        dlg = dialog
        dialog.show()
    }

    /** 向对方发起五子棋对战邀请。已在玩/邀请未决/对方不在线 → 提示 */
    private fun startGomoku() {
        // The game phase is checked first. An ongoing game reopens its window, a pending invite of
        // mine offers to cancel, and an incoming invite must be answered first. Only after that is
        // presence checked and an invite sent.
        val p = peer ?: return
        when (Gomoku.st.phase) {
            "playing" -> { Gomoku.showWindow(); return }                       // 已经在玩：直接打开棋盘窗口
            "inviting" -> { AlertDialog.Builder(ctx).setTitle("智斗五子棋·文房雅趣").setMessage("已经发出邀请，正在等待对方回应。").setPositiveButton("继续等待", null).setNegativeButton("取消邀请") { _, _ -> Gomoku.cancelInvite() }.show(); return }
            "invited" -> { Toast.makeText(ctx, "对方已经邀请你了，请先回应", Toast.LENGTH_SHORT).show(); return }
        }
        if (!Link.peers.containsKey(p.id)) { Toast.makeText(ctx, "对方当前不在线，无法邀请", Toast.LENGTH_SHORT).show(); return }
        hub.ensure(p.id)
        Gomoku.invite(p.id)
    }

    // Same idle and online checks as a voice call, but the call itself starts from the quality
    // picker once a tier is chosen.
    private fun toggleVideoCall() {
        val p = peer ?: return
        if (VoiceCall.st.phase != "idle") { Toast.makeText(ctx, "已经有一通电话了", Toast.LENGTH_SHORT).show(); return }
        if (!Link.peers.containsKey(p.id)) { Toast.makeText(ctx, "对方当前不在线，无法通话", Toast.LENGTH_SHORT).show(); return }
        pickTier(false)   // 空闲发起：先选画质
    }

    /** 视频缩放几何 [s0, zMax, eff]：s0=适应倍数，zMax=填满相对适应的倍数，eff=当前档相对适应的倍数；尺寸未知时 null */
    internal fun vidGeom(): FloatArray? {
        val ww = videoBox.width.toFloat(); val wh = videoBox.height.toFloat()
        // Returns null until both a frame size and a laid-out box are known; every caller then
        // does nothing.
        if (vidW <= 0 || vidH <= 0 || ww <= 0f || wh <= 0f) return null
        // s0 is the fit scale, the smaller of the two ratios, and zMax is how much further the
        // larger ratio zooms. Example: box 1000×500 and frame 640×480 give ratios 1.5625 and
        // 1.0417, so s0 = 1.0417 and zMax = 1.5.
        val s0 = minOf(ww / vidW, wh / vidH)
        val zMax = maxOf(ww / vidW, wh / vidH) / s0
        // Auto mode fills only when filling crops at most 22% of the overflowing side; 1 − 1/zMax
        // is that share. With zMax 1.5 the share is 0.33, so auto fits. A 600×500 box with the
        // same frame gives zMax ≈ 1.11 and a share ≈ 0.10, so auto fills.
        val eff = when (vidMode) { 1 -> 1f; 2 -> zMax; 3 -> vidManual; else -> if (1f - 1f / zMax <= 0.22f) zMax else 1f }
        return floatArrayOf(s0, zMax, eff)
    }

    /** 按 s0×eff 缩放远端画面并居中；平移量限制在画面超出容器的范围内 */
    internal fun applyVidScale() {
        val g = vidGeom() ?: return
        val ww = videoBox.width.toFloat(); val wh = videoBox.height.toFloat()
        // total is the final screen-pixels-per-frame-pixel scale, fit scale times the mode's extra
        // zoom.
        val s0 = g[0]; val total = s0 * g[2]
        val vw = vidW * total; val vh = vidH * total
        // Pan reaches only as far as the scaled frame overflows the box on each side. A frame
        // scaled to 1200 wide in a 1000 box may move 100px either way, while a fitted axis has
        // range 0 and stays centred.
        val mxR = maxOf(0f, (vw - ww) / 2f); val myR = maxOf(0f, (vh - wh) / 2f)
        vidPanX = vidPanX.coerceIn(-mxR, mxR); vidPanY = vidPanY.coerceIn(-myR, myR)
        // 位图的实际宽度可能与帧宽不同，按比例补偿
        val rdw = remoteImg.drawable?.intrinsicWidth?.takeIf { it > 0 } ?: vidW
        // pack turns drawable units back into frame pixels. If the drawable reports 1280 for a
        // 640-pixel frame, pack is 0.5 and the matrix scale is halved to match.
        val pack = vidW.toFloat() / rdw.toFloat()
        val m = Matrix(); m.setScale(total * pack, total * pack)
        // Centres the scaled frame in the box, then adds the clamped pan.
        m.postTranslate((ww - vw) / 2f + vidPanX, (wh - vh) / 2f + vidPanY)
        remoteImg.imageMatrix = m
    }

    /** 摆放自拍小窗、按钮条与信息标签；全屏时四周避让刘海/挖孔 */
    private fun applyVidLayout() {
        // Runs from the box's layout listener, from cutout changes and from applyFull. Cutout
        // margins apply only while the full-screen layout is in effect.
        val ww = videoBox.width; val wh = videoBox.height
        val land = ww > wh; val m = px(10)
        val fl = if (fullApplied) cutL else 0; val ft = if (fullApplied) cutT else 0; val fr = if (fullApplied) cutR else 0; val fb = if (fullApplied) cutB else 0
        // The preview is wider than tall in landscape and taller than wide in portrait, roughly
        // matching the camera frame.
        val sw = px(if (land) 120 else 84); val sh = px(if (land) 90 else 112)
        // 自拍小窗：全屏靠右上（再下移 56dp），普通态靠右下
        val sg = if (fullApplied) Gravity.TOP or Gravity.END else Gravity.BOTTOM or Gravity.END
        (selfImg.layoutParams as? FrameLayout.LayoutParams)?.let { if (it.gravity != sg) { it.gravity = sg; selfImg.layoutParams = it } }
        // In full screen the preview moves to the top-right corner, 56dp below the margin;
        // otherwise it sits at the bottom-right.
        placeVid(selfImg, sw, sh, m + fl, m + ft + (if (fullApplied) px(56) else 0), m + fr, m + fb)
        // The strip's right margin reserves the preview width plus two margins so the two never
        // overlap. In portrait that is 84 + 20 = 104dp, plus any right cutout.
        placeVid(vidCtl, WRAP, WRAP, m + fl, m + ft, sw + m * 2 + fr, m + fb)
        placeVid(vidInfo, WRAP, WRAP, m + fl, m + ft, m + fr, m + fb)
    }
    /** 尺寸/边距变了才重设 layoutParams */
    private fun placeVid(v: View, w: Int, h: Int, l: Int, t: Int, r: Int, b: Int) {
        // Setting layoutParams requests a layout, which fires the box's layout listener and calls
        // back into this method. Returning early when nothing changed ends that cycle. Views
        // without FrameLayout params are left alone.
        val lp = v.layoutParams as? FrameLayout.LayoutParams ?: return
        if (lp.width == w && lp.height == h && lp.leftMargin == l && lp.topMargin == t && lp.rightMargin == r && lp.bottomMargin == b) return
        lp.width = w; lp.height = h; lp.setMargins(l, t, r, b); v.layoutParams = lp
    }
    /** 设视频全屏状态，并重置缩放与平移 */
    private fun setVidFull(on: Boolean) { if (vidFull == on) return; vidFull = on; vidMode = 0; vidManual = 1.0f; vidPanX = 0f; vidPanY = 0f; refreshCall() }
    /** 返回键：通话界面展开 → 收起（不挂断）；视频全屏 → 退出全屏；否则 false 交给上层 */
    fun exitVideoFull(): Boolean {
        // Checked in order. An open call screen that has not ended is minimised and the call goes
        // on; otherwise full-screen video is left; otherwise false lets the host handle back.
        if (callScreen.view.visibility == View.VISIBLE && !callScreen.isEnded()) { callScreen.minimize(); return true }
        if (!vidFull) return false
        setVidFull(false); return true
    }

    /** 切换视频全屏布局：全屏时隐藏标题栏、消息区与底栏，背景转黑并收起键盘与表情面板 */
    private fun applyFull(full: Boolean) {
        // Visibility of the chrome is set again on every call, since refreshCall runs this each
        // time. The work below the guard (background, keyboard, relayout, host callback) runs only
        // when the full flag actually changes.
        val vis = if (full) View.GONE else View.VISIBLE
        topBar.visibility = vis
        topLine.visibility = vis
        composer.visibility = vis
        scrollWrap.visibility = vis
        vidInfo.visibility = View.GONE
        vidMute.visibility = View.GONE; vidHang.visibility = View.GONE
        vidCtl.visibility = if (!full) View.VISIBLE else View.GONE
        if (full == fullApplied) return
        fullApplied = full
        view.setBackgroundColor(if (full) Color.BLACK else CC.BG)
        if (full) {
            closePanel()
            // Hiding the keyboard is wrapped so a missing service or window token cannot stop the
            // switch.
            try { val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager; imm.hideSoftInputFromWindow(input.windowToken, 0) } catch (_: Exception) {}
            input.clearFocus()
        }
        applyVidLayout()
        // The host is told after the layout has switched.
        onVideoFull(full)
    }

    private fun bindVideo() {
        // Reassigned on every refreshCall of a video call. Each remote frame stores its size
        // before applyVidScale, so the geometry uses the new dimensions, and the waiting hint goes
        // away once a frame arrives.
        VoiceCall.onRemoteFrame = { bmp ->
            vidW = bmp.width; vidH = bmp.height
            remoteImg.setImageBitmap(bmp)
            applyVidScale()
            vidHint.visibility = View.GONE
        }
        VoiceCall.onLocalFrame = { bmp -> selfImg.setImageBitmap(bmp) }
    }

    /** 按当前通话状态刷新通话栏、视频区与按钮文案 */
    fun refreshCall() {
        // Everything is derived from VoiceCall.st each time, so this can run as often as state
        // changes.
        val st = VoiceCall.st
        val phase = st.phase
        val isVideoCall = phase == "active" && st.video
        if (!isVideoCall) vidFull = false
        // The call screen refreshes first and reports whether it is showing. The full-screen video
        // layout applies only to an active video call with that screen shown.
        val shown = callScreen.refresh()
        val full = isVideoCall && shown
        // The slim bar shows during any non-idle phase unless the call screen is showing.
        callBar.visibility = if (phase != "idle" && !full && !shown) View.VISIBLE else View.GONE
        callBar.setBackgroundColor(if (phase == "ringing") CC.BRAND else CC.DARK)
        callAns.visibility = if (phase == "ringing") View.VISIBLE else View.GONE
        callMute.visibility = if (phase == "active") View.VISIBLE else View.GONE
        callMute.text = if (st.muted) "取消静音" else "静音"
        callEnd.text = when (phase) { "ringing" -> "拒绝"; "calling" -> "取消"; else -> "挂断" }
        val name = Link.pairs().firstOrNull { it.id == st.peerId }?.name ?: "对方"
        // Whole seconds since st.since, never negative; 125 s formats as 02:05. Minutes do not
        // wrap, so calls of 100 minutes or more show three digits.
        val s = ((System.currentTimeMillis() - st.since) / 1000).coerceAtLeast(0)
        callText.text = when (phase) {
            "ringing" -> if (st.video) "📹「${name}」邀请你视频通话" else "📞「${name}」邀请你无损语音通话"
            "calling" -> (if (st.video) "📹" else "📞") + " 正在呼叫「${name}」…"
            "active" -> if (st.video) "📹 与「%s」视频中 %02d:%02d · 音频无损 PCM · 画质：%s".format(name, s / 60, s % 60, VideoTiers.of(st.tier).name)
                else "🎙 与「%s」通话中 %02d:%02d · 无损 PCM 48 kHz / 16 bit".format(name, s / 60, s % 60)
            else -> ""
        }
        videoBox.visibility = if (isVideoCall) View.VISIBLE else View.GONE
        // When no active video call remains, zoom, pan and frame size reset. The next call starts
        // in auto mode, and the geometry waits for its first frame.
        if (!isVideoCall) { vidMode = 0; vidManual = 1.0f; vidPanX = 0f; vidPanY = 0f; vidW = 0; vidH = 0 }
        vidFullBtn.text = "全屏"
        vidMute.text = if (st.muted) "取消静音" else "静音"
        vidInfo.text = "📹 %02d:%02d · %s".format(s / 60, s % 60, VideoTiers.of(st.tier).name) + (if (st.muted) " · 已静音" else "")
        applyFull(full)
        if (isVideoCall) {
            bindVideo()
            vidCam.text = if (st.camOn) "关摄像头" else "开摄像头"
            selfImg.visibility = if (st.camOk && st.camOn) View.VISIBLE else View.GONE
            // 远端超过 3 秒没有新帧：视为画面中断，清掉上一帧
            if (System.currentTimeMillis() - st.lastVideoRx > 3000) { remoteImg.setImageDrawable(null); vidHint.visibility = View.VISIBLE }
            // The hint separates never having received a frame (lastVideoRx 0) from frames that
            // stopped. The 3-second check runs only when refreshCall runs.
            vidHint.text = if (st.lastVideoRx == 0L) "等待对方画面…" else "对方摄像头已关闭 / 画面中断"
        } else if (phase == "idle") {   // 通话结束才清帧
            remoteImg.setImageDrawable(null); selfImg.setImageDrawable(null)
        }
    }

    /** 系统栏着色：聊天页用 CC.BG，离开时恢复 C.BG */
    private fun tintSystemBars(chat: Boolean) {
        // Acts only when the context is an Activity with a window, and colours the status and
        // navigation bars together.
        val act = ctx as? Activity ?: return; val w = act.window ?: return
        val bg = if (chat) CC.BG else C.BG
        w.statusBarColor = bg; w.navigationBarColor = bg
    }

    // The peer is set before anything else, because render, refreshCall and the avatar and bio
    // helpers all read it. The chat is then marked as viewed and read, and it renders scrolled to
    // the newest item.
    fun open(p: Paired) {
        peer = p
        title.text = p.name
        applyAvatar(p)
        applyBio(p)
        view.visibility = View.VISIBLE
        tintSystemBars(true)
        hub.viewing = p.id; hub.markRead(p.id)
        hub.ensure(p.id)
        closePanel(); render(toEnd = true)
        refreshCall()
    }
    // Clears the viewing state and the peer, and forces the normal layout. The header and composer
    // are then visible next time, and the host hears the full-screen exit.
    fun close() {
        view.visibility = View.GONE
        tintSystemBars(false)
        hub.viewing = null; closePanel(); peer = null; vidFull = false; applyFull(false)
    }

    private fun applyBio(p: Paired) {
        // An empty bio hides the strip altogether.
        val b = Bio.peer(p.id); bioBar.text = b; bioBar.visibility = if (b.isEmpty()) View.GONE else View.VISIBLE
    }

    /** 设对方头像：有自定义头像用圆形头像（可点开查看），否则用设备平台图标 */
    private fun applyAvatar(p: Paired) {
        // An 88dp image fills the 44dp circle. A custom picture opens a viewer on tap. Otherwise
        // the platform icon is layered over the base circle and the click is removed, so a peer
        // that drops its picture loses the tap on the next refresh.
        val img = Avatar.peerCircle(ctx, p.id, px(88))
        if (img != null) { avatar.text = ""; avatar.background = BitmapDrawable(ctx.resources, img); avatar.setOnClickListener { Avatar.show(ctx, Avatar.viewPeer(ctx, p.id)) } }
        else { avatar.text = ""; avatar.background = LayerDrawable(arrayOf(circle(CC.AVATAR_BG), BitmapDrawable(ctx.resources, Avatar.deviceFace(ctx, p.platform, px(88))))); avatar.setOnClickListener(null); avatar.isClickable = false }
    }

    /** 被动刷新：页面开着且是该对端（id 为 null 表示任意对端）时，更新资料、通话栏与消息 */
    fun refresh(id: String?) {
        // A null id refreshes whichever peer is open. Another peer's id is ignored, and so is any
        // call while the page is hidden.
        if (view.visibility != View.VISIBLE || (id != null && id != peer?.id)) return
        // Re-reads the peer from the pair list so a rename reaches the title. If the pair is no
        // longer listed, the old object stays and still feeds the avatar and bio.
        peer?.let { cur -> Link.pairs().firstOrNull { it.id == cur.id }?.let { peer = it; title.text = it.name }; peer?.let { applyAvatar(it); applyBio(it) } }
        // The call UI is refreshed only while a call exists; an idle state was already applied by
        // open.
        if (VoiceCall.st.phase != "idle") refreshCall()
        peer?.let { hub.markRead(it.id) }
        // With toEnd false, the reader keeps their position unless they were near the bottom or
        // the newest item is their own.
        render(toEnd = false)
    }

    private fun send() {
        val p = peer ?: return
        val s = input.text.toString()
        if (s.isBlank()) return
        // Counts code points, so an emoji stored as a surrogate pair counts as 1 toward the 20000
        // limit rather than 2.
        val cp = s.codePointCount(0, s.length)
        if (cp > ChatCrypto.MAX_TEXT) {
            // 超过单条上限：不发送，也不清空输入框
            Toast.makeText(ctx, "这条消息有 ${cp} 字，超过单条上限 20000 字。为避免内容被截断，没有发送，请拆成几条再发（内容还在输入框里）", Toast.LENGTH_LONG).show(); return
        }
        // The field is cleared only after sendText, and the list scrolls to the new message.
        hub.sendText(p.id, s); input.setText(""); render(toEnd = true)
    }

    private fun togglePanel() {
        if (panelOpen) { closePanel(); return }
        panelOpen = true
        panel.visibility = View.VISIBLE
        renderPanel()
        // 上滑渐显 + 轻回弹
        panel.animate().cancel()
        // The panel starts 56dp lower and fully transparent. The earlier cancel stops a running
        // animation from fighting these reset values.
        panel.translationY = px(56).toFloat(); panel.alpha = 0f
        panel.animate().translationY(0f).alpha(1f).setDuration(320)
            .setInterpolator(OvershootInterpolator(0.9f)).start()
        // 开面板时收起输入法
        val imm = ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hiding the keyboard here lets the panel take its place instead of both being shown.
        imm.hideSoftInputFromWindow(input.windowToken, 0)
    }
    private fun closePanel() { panelOpen = false; panel.visibility = View.GONE }

    private fun renderPanel() {
        // Rebuilt from scratch for the current tab. A new row starts whenever i is a multiple of
        // the column count (3 for stickers, 7 for emoji), so 8 stickers give rows of 3, 3 and 2.
        // Each cell has weight 1, so a short last row spreads its cells wider.
        panelBody.removeAllViews()
        if (tab == 0) {
            val cols = 3
            var row: LinearLayout? = null
            ChatData.STICKERS.forEachIndexed { i, s ->
                if (i % cols == 0) { row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }.also { panelBody.addView(it, LinearLayout.LayoutParams(MATCH, WRAP)) } }
                val v = stickerView(s.e, s.c, listOf(s.bg1, s.bg2), 30f, 12f)
                // A sticker is sent at once, the panel closes, and the list scrolls to it.
                v.setOnClickListener { peer?.let { hub.sendSticker(it.id, s) }; closePanel(); render(toEnd = true) }
                row!!.addView(v, LinearLayout.LayoutParams(0, WRAP, 1f).apply { setMargins(px(3), px(3), px(3), px(3)) })
            }
        } else {
            val (_, emojis) = ChatData.EMOJI_GROUPS[tab - 1]
            val cols = 7
            var row: LinearLayout? = null
            emojis.forEachIndexed { i, e ->
                if (i % cols == 0) { row = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }.also { panelBody.addView(it, LinearLayout.LayoutParams(MATCH, WRAP)) } }
                // An emoji is appended to the input and is not sent on its own.
                row!!.addView(tv(e, 24f).apply { gravity = Gravity.CENTER; setPadding(0, px(6), 0, px(6)); setOnClickListener { input.append(e) } }, LinearLayout.LayoutParams(0, WRAP, 1f))
            }
        }
        view.post { view.applyPressFallback() }
    }

    // Falls back to d when Color.parseColor rejects the string.
    private fun color(s: String, d: Int) = try { Color.parseColor(s) } catch (_: Exception) { d }

    /** 贴纸单元：圆角渐变底 + emoji + 可选说明文字 */
    private fun stickerView(e: String, c: String, bg: List<String?>, emojiSp: Float, capSp: Float): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(px(8), px(10), px(8), px(8))
            // A missing or null colour uses the fixed default string; a string that fails to parse
            // falls back to white on top and light grey below.
            background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(color(bg.getOrNull(0) ?: "#fff3c4", Color.WHITE), color(bg.getOrNull(1) ?: "#ffd37a", Color.LTGRAY))).apply { cornerRadius = px(14).toFloat() }
            addView(tv(e, emojiSp).apply { gravity = Gravity.CENTER })
            // The caption line is added only for a non-empty caption.
            if (c.isNotEmpty()) addView(tv(c, capSp, Color.parseColor("#3A2E10"), true).apply { gravity = Gravity.CENTER; maxLines = 1 })
        }

    private fun render(toEnd: Boolean) {
        val p = peer ?: return
        val connected = hub.isConnected(p.id)
        // Plays only on the change from not connected to connected, so repeated renders while
        // connected do not replay it.
        if (connected && !wasConn) {
            checkLottie.visibility = View.VISIBLE
            checkLottie.progress = 0f
            checkLottie.playAnimation()
            checkLottie.postDelayed({ checkLottie.visibility = View.GONE }, 1750)
        }
        // Stored after the check so the next render compares against this render's state.
        wasConn = connected
        val s = hub.sas(p.id)
        val q = hub.pendingRecalls(p.id)
        // Three connection states: connected (with a safety-code hint once a code exists), online
        // but still connecting, or offline. Any queued recalls are appended.
        status.text = (if (connected) "🔒 端到端加密已连接" + (if (s.isNotEmpty()) " · 点此核对安全码" else "")
            else if (Link.peers.containsKey(p.id)) "设备在线 · 正在建立加密连接…" else "设备离线 · 消息会在对方上线后自动送达") +
            (if (q > 0) " · 有 ${q} 条撤回等对方上线后生效" else "")
        // 渲染前判断是否已在底部：只有在底部时新内容才自动滚到底
        val atBottom = scroll.getChildAt(0).bottom - (scroll.height + scroll.scrollY) < px(80)
        // The bottom check just above must come before the views are removed; afterwards the
        // child's height no longer matches what the user saw.
        listBox.removeAllViews()
        // 消息与文件按时间排序，并按天插入日期分隔
        data class Item(val ts: Long, val v: View, val mine: Boolean)
        val items = ArrayList<Item>()
        // Only the newest 200 messages are built. When older ones were cut, boundary is the oldest
        // shown, so files older than the shown messages are left out as well. Otherwise the
        // boundary is 0 and every file for this peer is shown.
        val allMsgs = hub.messages(p.id)
        val msgs = allMsgs.takeLast(200)
        for (m in msgs) items.add(Item(m.ts, msgView(m, p), m.from == "me"))
        val boundary = if (allMsgs.size > msgs.size) msgs.firstOrNull()?.ts ?: 0L else 0L
        for (x in FileXfer.list) if (x.peerId == p.id && x.t0 >= boundary) items.add(Item(x.t0, fileView(x), x.send))
        // sortBy is stable, so a message and a file with the same timestamp keep the message
        // first.
        if (items.size > 1) items.sortBy { it.ts }
        val last = items.lastOrNull()
        // True only when the newest item is mine and newer than the newest one last time. Sending
        // or receiving my own item from elsewhere therefore scrolls to it.
        val newMine = last != null && last.mine && last.ts > lastNewestTs
        lastNewestTs = last?.ts ?: 0L
        // An empty timeline gets a centred greeting instead of rows.
        if (items.isEmpty()) {
            listBox.addView(tv("🔒 消息端到端加密，只在你们两台设备之间传递。\n打个招呼，或者发个表情包吧～", 13f, CC.SUB, false).apply { gravity = Gravity.CENTER; setPadding(px(16), px(40), px(16), px(16)) })
        }
        var lastDay = -1
        // A date chip is added each time the calendar day changes along the sorted list, so there
        // is one chip per day.
        for (it in items) {
            val d = dayKey(it.ts)
            if (d != lastDay) { listBox.addView(dateChip(it.ts)); lastDay = d }
            listBox.addView(it.v)
        }
        // Scrolls on request, when my newest item is fresh, or when the user was already near the
        // bottom.
        if (toEnd || newMine || atBottom) scrollToEnd()
        view.post { view.applyPressFallback() }
    }

    /** 滚到底：在下一次绘制前和 post 中各滚一次 */
    private fun scrollToEnd() {
        // The target is the child's bottom plus bottom padding minus the viewport height, never
        // below 0, so a short list stays at the top.
        val doScroll = {
            scroll.getChildAt(0)?.let { child ->
                scroll.scrollTo(0, maxOf(0, child.bottom + scroll.paddingBottom - scroll.height))
            }
            Unit
        }
        // The pre-draw pass scrolls after the rebuilt list is measured but before it is drawn, and
        // the listener removes itself so it fires once. The posted call covers a layout that
        // finishes later.
        scroll.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (scroll.viewTreeObserver.isAlive) scroll.viewTreeObserver.removeOnPreDrawListener(this)
                doScroll(); return true
            }
        })
        scroll.post { doScroll() }
        // Forces a layout pass so the pre-draw listener has one to follow.
        scroll.requestLayout()
    }
    // The key is year × 1000 + day of year. Day of year never passes 366, so each day gets its own
    // key; for example day 45 of year Y gives Y×1000 + 45.
    private fun dayKey(ts: Long): Int { val c = Calendar.getInstance().apply { timeInMillis = ts }; return c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR) }
    private fun dayLabel(ts: Long): String {
        val k = dayKey(ts)
        val t = Calendar.getInstance()
        if (k == t.get(Calendar.YEAR) * 1000 + t.get(Calendar.DAY_OF_YEAR)) return "今天"
        // Yesterday comes from rolling a calendar back one day, which also works across the new
        // year.
        val y = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        if (k == y.get(Calendar.YEAR) * 1000 + y.get(Calendar.DAY_OF_YEAR)) return "昨天"
        // The year is left out for dates in the current year.
        val pat = if (k / 1000 == t.get(Calendar.YEAR)) "M月d日" else "yyyy年M月d日"
        return SimpleDateFormat(pat, Locale.getDefault()).format(Date(ts))
    }
    private fun dateChip(ts: Long): View =
        LinearLayout(ctx).apply {
            gravity = Gravity.CENTER
            addView(tv(dayLabel(ts), 11f, CC.META, false).apply {
                setPadding(px(12), px(4), px(12), px(4))
                background = ctx.shape(CC.CHIP, 12f, CC.BORDER_WARM, 1f)
            })
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = px(14); bottomMargin = px(2) }
        }

    private fun copyToClipboard(text: String): Boolean =
        try {
            // Any exception from the clipboard service turns into false, and the caller shows a
            // failure toast.
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("瞬流消息", text))
            true
        } catch (_: Exception) { false }

    /** 一条消息/文件的行：内容 + 时间/状态行（复制、撤回、附加操作、失败重试） */
    private fun row(mine: Boolean, content: View, time: String, state: String = "", failedId: String? = null, recallId: String? = null, copyText: String? = null, act: (() -> Unit)? = null, actLabel: String = "撤回"): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; gravity = if (mine) Gravity.END else Gravity.START
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; gravity = if (mine) Gravity.END else Gravity.START
                // The content keeps its own LinearLayout params when it has them, so a media
                // card's fixed width and height survive; otherwise it wraps.
                addView(content, (content.layoutParams as? LinearLayout.LayoutParams ?: LinearLayout.LayoutParams(WRAP, WRAP)))
                addView(LinearLayout(ctx).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(px(4), px(3), px(4), 0)
                    // A failure message wins over the sending state; otherwise the line shows only
                    // the time.
                    val t = if (failedId != null) "$time · ❗ 未送达，点此重试" else if (state == "sending") "$time · 发送中…" else time
                    addView(tv(t, 10.5f, if (failedId != null) CC.BAD else CC.META, false))
                    // The delivered tick appears only on my sent, non-failed rows.
                    if (mine && state == "sent" && failedId == null) addView(IconView(ctx, "check2", CC.TICK, false, 2f), LinearLayout.LayoutParams(px(15), px(15)).apply { marginStart = px(3) })
                    if (copyText != null) addView(copyPill(copyText))
                    // The recall link is offered only on my rows and goes through a confirmation
                    // dialog.
                    if (mine && recallId != null) addView(tv("撤回", 10.5f, CC.META, false).apply { paint.isUnderlineText = true; setPadding(px(10), px(6), px(6), px(6)); setOnClickListener { confirmRecall(recallId) } })
                    if (mine && act != null) addView(tv(actLabel, 10.5f, CC.META, false).apply { paint.isUnderlineText = true; setPadding(px(10), px(6), px(6), px(6)); setOnClickListener { act() } })
                    // On a failed row the whole status line is the retry target, not just its
                    // text.
                    if (failedId != null) setOnClickListener { peer?.let { p -> hub.retry(p.id, failedId) } }   // 未送达：点击重试
                }, LinearLayout.LayoutParams(WRAP, WRAP))
            }, LinearLayout.LayoutParams(WRAP, WRAP))
            layoutParams = LinearLayout.LayoutParams(MATCH, WRAP).apply { topMargin = px(8) }
        }

    private fun copyPill(text: String): View {
        val lbl = tv("复制", 12f, CC.META, false)
        val ic = IconView(ctx, "copy", CC.META, false, 2f).apply { layoutParams = LinearLayout.LayoutParams(px(13), px(13)) }
        val ok = IconView(ctx, "check", CC.OK, false, 2f).apply { layoutParams = LinearLayout.LayoutParams(px(13), px(13)); visibility = View.GONE }
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(px(11), px(4), px(11), px(4))
            background = ctx.shape(CC.CARD, 12f, CC.BORDER_WARM, 1f)
            addView(ic); addView(ok)
            lbl.setPadding(px(5), 0, 0, 0)
            addView(lbl)
            layoutParams = LinearLayout.LayoutParams(WRAP, WRAP).apply { marginStart = px(8) }
            setOnClickListener { v ->
                if (!copyToClipboard(text)) { Toast.makeText(ctx, "复制失败", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
                ic.visibility = View.GONE; ok.visibility = View.VISIBLE; lbl.text = "已复制"; lbl.setTextColor(CC.OK)
                // The copied state reverts after 1200 ms, but only if the row is still attached,
                // since render may have rebuilt the list by then.
                v.postDelayed({ if (v.isAttachedToWindow) { ic.visibility = View.VISIBLE; ok.visibility = View.GONE; lbl.text = "复制"; lbl.setTextColor(CC.META) } }, 1200)
            }
        }
    }

    /** 一条聊天消息 → 贴纸或文字气泡 */
    private fun msgView(m: ChatMsg, p: Paired): View {
        val mine = m.mine
        // Kind "s" is a sticker; everything else is treated as a text bubble capped at 72% of the
        // screen width.
        val content: View = if (m.k == "s") {
            stickerView(m.e, m.c, m.bg, 54f, 14f).apply { minimumWidth = px(120) }
        } else {
            tv(m.x, 16f, CC.INK, false).apply {
                // 对方=衬线，自己=默认字体
                typeface = if (mine) Typeface.DEFAULT else Typeface.SERIF
                setPadding(px(15), px(11), px(15), px(11))
                maxWidth = ctx.resources.displayMetrics.widthPixels * 72 / 100
                setLineSpacing(0f, 1.25f)
                highlightColor = 0x40C96442
                background = ctx.shape(if (mine) CC.BUBBLE else CC.CARD, 18f, if (mine) CC.RING else CC.BORDER_WARM, 1f)
                setTextIsSelectable(true)   // 长按选择/复制
            }
        }
        // State, retry id and recall id are passed only for my messages, and a retry id only when
        // the state is failed. Copy text is given only for text messages.
        return row(mine, content, fmt.format(Date(m.ts)), if (mine) m.st else "", if (mine && m.st == "failed") m.id else null, if (mine) m.id else null, if (m.k == "s") null else m.x)
    }

    private fun fileView(x: Xfer): View {
        val kind = MediaKind.of(x.name)
        val uri = x.uri
        val card = if (kind != MediaKind.NONE && uri != null && (x.state == "done" || x.send))
            mediaCard(x, kind, uri) else plainFileCard(x)
        // An own file that is unfinished and no longer active is deleted locally rather than
        // recalled.
        val recallLabel = if (x.send && x.state != "done" && !x.active) "删除" else "撤回"
        // Received files get no action. Own unfinished, inactive ones are removed locally, and all
        // other own files go through the recall dialog.
        val act: (() -> Unit)? = when {
            !x.send -> null
            x.state != "done" && !x.active -> { { FileXfer.removeLocal(x) } }
            else -> { { confirmRecallFile(x) } }
        }
        return row(x.send, card, fmt.format(Date(x.t0)), act = act, actLabel = recallLabel)
    }

    // color fills the badge, kind picks the glyph, label is the text, and big draws a large label
    // with no glyph.
    private data class FileType(val color: Int, val kind: String, val label: String, val big: Boolean)

    /** 文件类型角标：圆角色块 + 折角 + 大字标签或图形+小字标签 */
    private class BadgeDrawable(val ft: FileType) : Drawable() {
        private val p = Paint(Paint.ANTI_ALIAS_FLAG)
        @Deprecated("deprecated")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
        override fun setAlpha(alpha: Int) { p.alpha = alpha }
        override fun setColorFilter(cf: ColorFilter?) { p.colorFilter = cf }
        override fun draw(canvas: Canvas) {
            val b = bounds
            // Everything is drawn on a 44-unit grid scaled by the width only. A 44dp badge at 3x
            // density is 132px, so u = 3 and the corner radius is 30px.
            val u = b.width() / 44f
            fun bx(x: Float) = b.left + x * u
            fun by(y: Float) = b.top + y * u
            val rect = RectF(b)
            val r = 10f * u
            // Clipping to the rounded rectangle lets the fill and fold be drawn as plain shapes.
            val clip = Path().also { it.addRoundRect(rect, r, r, Path.Direction.CW) }
            canvas.save(); canvas.clipPath(clip)
            p.style = Paint.Style.FILL
            p.color = ft.color; canvas.drawRect(rect, p)
            // The fold is each channel scaled to 78%, for example 200 becomes 156, and is drawn as
            // the triangle (33,0)-(44,11)-(33,11) in the top-right corner.
            p.color = Color.rgb((Color.red(ft.color) * 0.78).toInt(), (Color.green(ft.color) * 0.78).toInt(), (Color.blue(ft.color) * 0.78).toInt())
            val fold = Path().apply {
                moveTo(bx(33f), by(0f)); lineTo(bx(44f), by(11f)); lineTo(bx(33f), by(11f)); close()
            }
            canvas.drawPath(fold, p)
            p.color = Color.WHITE
            if (ft.big) {
                // Longer labels get smaller text: 15 units for up to 2 characters, 13 for 3, and
                // 10.5 otherwise.
                val ts = when { ft.label.length <= 2 -> 15f; ft.label.length == 3 -> 13f; else -> 10.5f }
                p.textSize = ts * u; p.typeface = Typeface.DEFAULT_BOLD; p.textAlign = Paint.Align.CENTER
                // The baseline is lowered by 0.36 of the text size so the letters sit roughly
                // centred; a 15-unit label has its baseline at 27.4.
                canvas.drawText(ft.label, bx(22f), by(22f + ts * 0.36f), p)
            } else {
                // Small-label badges draw the glyph in the upper part and an 8-unit label at y =
                // 40 near the bottom.
                drawGlyph(canvas, u, ::bx, ::by)
                p.style = Paint.Style.FILL
                p.textSize = 8f * u; p.typeface = Typeface.DEFAULT_BOLD; p.textAlign = Paint.Align.CENTER
                canvas.drawText(ft.label, bx(22f), by(40f), p)
            }
            canvas.restore()
        }
        /** 按 kind 画白色图形（44 单位坐标系）；未知 kind 画文档图形 */
        private fun drawGlyph(canvas: Canvas, u: Float, bx: (Float) -> Float, by: (Float) -> Float) {
            // Each branch sets its own paint style before drawing. Any kind not listed, including
            // "doc", gets the document outline.
            p.color = Color.WHITE
            when (ft.kind) {
                "braces" -> {
                    p.textSize = 14f * u; p.typeface = Typeface.DEFAULT_BOLD; p.textAlign = Paint.Align.CENTER
                    canvas.drawText("{ }", bx(22f), by(26f), p)
                }
                "magnet" -> {
                    // 磁铁：U 形 + 两端极块
                    p.style = Paint.Style.STROKE; p.strokeWidth = 4.6f * u; p.strokeCap = Paint.Cap.BUTT
                    canvas.drawLine(bx(16f), by(10.5f), bx(16f), by(20f), p)                    // 左腿
                    canvas.drawArc(RectF(bx(16f), by(14f), bx(28f), by(26f)), 180f, -180f, false, p)   // 底部弧
                    canvas.drawLine(bx(28f), by(20f), bx(28f), by(10.5f), p)                    // 右腿
                    p.style = Paint.Style.FILL
                    canvas.drawRect(RectF(bx(13.7f), by(8f), bx(18.3f), by(13f)), p)            // 左极
                    canvas.drawRect(RectF(bx(25.7f), by(8f), bx(30.3f), by(13f)), p)            // 右极
                }
                "zipper" -> {
                    // 拉链：五颗交错的齿
                    p.style = Paint.Style.FILL
                    // The teeth alternate between x-centres 24 and 20, starting at y = 9.5 with a
                    // 3.8 step (9.5, 13.3, 17.1, 20.9, 24.7); each is 6 wide and 2.1 tall.
                    for (i in 0..4) {
                        val x0 = if (i % 2 == 1) 20f else 24f
                        val y0 = 9.5f + i * 3.8f
                        canvas.drawRect(RectF(bx(x0 - 3f), by(y0), bx(x0 + 3f), by(y0 + 2.1f)), p)
                    }
                }
                "db" -> {
                    // 数据库：圆柱
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2.2f * u
                    canvas.drawOval(RectF(bx(13.5f), by(8.8f), bx(30.5f), by(15.2f)), p)        // 顶盖
                    canvas.drawLine(bx(13.5f), by(12f), bx(13.5f), by(25f), p)                  // 左
                    canvas.drawLine(bx(30.5f), by(12f), bx(30.5f), by(25f), p)                  // 右
                    canvas.drawArc(RectF(bx(13.5f), by(21.8f), bx(30.5f), by(28.2f)), 0f, 180f, false, p)  // 底弧
                    canvas.drawArc(RectF(bx(13.5f), by(15.3f), bx(30.5f), by(21.7f)), 0f, 180f, false, p)  // 中缝
                }
                "win" -> {
                    p.style = Paint.Style.FILL
                    // Four 8-unit squares with a 2-unit gap, at columns 13 and 23 and rows 10.5
                    // and 20.5.
                    for (col in floatArrayOf(13f, 23f)) for (row in floatArrayOf(10.5f, 20.5f))
                        canvas.drawRect(RectF(bx(col), by(row), bx(col + 8f), by(row + 8f)), p)
                }
                "code" -> {
                    p.textSize = 12.5f * u; p.typeface = Typeface.DEFAULT_BOLD; p.textAlign = Paint.Align.CENTER
                    canvas.drawText("</>", bx(22f), by(25.5f), p)
                }
                "disc" -> {
                    // 光盘：描边圆 + 中心实点
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2.4f * u
                    canvas.drawCircle(bx(22f), by(19.5f), 8.5f * u, p)
                    p.style = Paint.Style.FILL
                    canvas.drawCircle(bx(22f), by(19.5f), 2.6f * u, p)
                }
                "note" -> {
                    // 音符：符头 + 符杆 + 符尾
                    p.style = Paint.Style.FILL
                    canvas.drawOval(RectF(bx(11.9f), by(23.6f), bx(21.1f), by(30.4f)), p)       // 符头
                    canvas.drawRect(RectF(bx(20.2f), by(11f), bx(22.4f), by(27.5f)), p)         // 符杆
                    val fl = Path().apply { moveTo(bx(22.4f), by(11f)); lineTo(bx(29.5f), by(14.2f)); lineTo(bx(29.5f), by(19.2f)); lineTo(bx(22.4f), by(16f)); close() }  // 符尾
                    canvas.drawPath(fl, p)
                }
                "play" -> {
                    // 播放三角
                    p.style = Paint.Style.FILL
                    val pl = Path().apply { moveTo(bx(17.5f), by(12.5f)); lineTo(bx(17.5f), by(27.5f)); lineTo(bx(29f), by(20f)); close() }
                    canvas.drawPath(pl, p)
                }
                "mount" -> {
                    // 图片：太阳 + 山
                    p.style = Paint.Style.FILL
                    canvas.drawCircle(bx(16.5f), by(13.5f), 2.6f * u, p)
                    val mt = Path().apply {
                        moveTo(bx(11f), by(28f)); lineTo(bx(19.5f), by(16.5f)); lineTo(bx(23.5f), by(21.5f))
                        lineTo(bx(26.5f), by(14.5f)); lineTo(bx(33f), by(28f)); close()
                    }
                    canvas.drawPath(mt, p)
                }
                else -> {
                    // A document outline with three text lines, the last one shorter.
                    p.style = Paint.Style.STROKE; p.strokeWidth = 2f * u
                    canvas.drawRoundRect(RectF(bx(15f), by(8.5f), bx(29f), by(29.5f)), 2f * u, 2f * u, p)
                    canvas.drawLine(bx(18.5f), by(15.5f), bx(25.5f), by(15.5f), p)
                    canvas.drawLine(bx(18.5f), by(19.5f), bx(25.5f), by(19.5f), p)
                    canvas.drawLine(bx(18.5f), by(23.5f), bx(23f), by(23.5f), p)
                }
            }
        }
    }

    private fun fileTypeOf(name: String): FileType {
        val dot = name.lastIndexOf('.')
        // The extension is taken after the last dot, and only when that dot is not the first
        // character. ".bashrc" gives an empty extension and the FILE label, while "a.tar.gz" gives
        // "gz" and the ZIP badge.
        val ext = if (dot > 0) name.substring(dot + 1).lowercase() else ""
        // Up to four upper-case characters, used where no fixed label is given; "sqlite" becomes
        // "SQLI".
        val short = ext.uppercase().take(4)
        fun c(h: String) = Color.parseColor(h)
        return when (ext) {
            "png", "jpg", "jpeg", "gif", "webp", "bmp", "heic" -> FileType(c("#4E9AF1"), "mount", short, false)
            "mp4", "mkv", "mov", "webm", "avi", "flv" -> FileType(c("#E85D68"), "play", short, false)
            "mp3", "m4a", "aac", "ogg", "wav", "flac", "opus" -> FileType(c("#8067C4"), "note", short, false)
            "zip", "rar", "7z", "tar", "gz", "xz", "bz2" -> FileType(c("#F0B429"), "zipper", "ZIP", false)
            "pdf" -> FileType(c("#E2574C"), "text", "PDF", true)
            "doc", "docx", "odt", "rtf" -> FileType(c("#2B579A"), "text", "DOC", true)
            "xls", "xlsx", "csv", "ods" -> FileType(c("#217346"), "text", "XLS", true)
            "ppt", "pptx", "odp" -> FileType(c("#D24726"), "text", "PPT", true)
            "txt", "md", "log" -> FileType(c("#8A919C"), "text", "TXT", true)
            "epub", "mobi" -> FileType(c("#6D4C41"), "text", short, true)
            "ttf", "otf", "woff", "woff2" -> FileType(c("#5F6368"), "text", "Aa", true)
            "apk" -> FileType(c("#57B25E"), "text", "APK", true)
            "svg" -> FileType(c("#4E9AF1"), "text", "SVG", true)
            "ai" -> FileType(c("#ED8B00"), "text", "Ai", true)
            "psd" -> FileType(c("#3D7BD6"), "text", "PS", true)
            "exe" -> FileType(c("#4A6FA5"), "win", "EXE", false)
            "msi" -> FileType(c("#4A6FA5"), "win", "MSI", false)
            "dmg", "iso" -> FileType(c("#7A8CA3"), "disc", short, false)
            "torrent" -> FileType(c("#5B8C5A"), "magnet", "BT", false)
            "c", "h", "cpp", "js", "ts", "py", "go", "java", "json", "xml", "css", "sh", "php", "rs" -> FileType(c("#3A3F4A"), "braces", short, false)
            "sqlite", "db", "sql", "mdb" -> FileType(c("#54808F"), "db", short, false)
            "htm", "html" -> FileType(c("#E34F26"), "code", "HTML", false)
            else -> FileType(c("#B0B7BF"), "doc", short.ifEmpty { "FILE" }, false)
        }
    }

    // The view must be given a size by its parent, since the drawable scales from its bounds.
    private fun fileBadge(name: String) = View(ctx).apply { background = BadgeDrawable(fileTypeOf(name)) }

    /** 普通文件卡：类型角标 + 文件名 + 传输状态；已完成可点开 */
    private fun plainFileCard(x: Xfer): View =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(px(12), px(10), px(12), px(10))
            background = ctx.shape(CC.CARD, 16f, CC.BORDER_WARM, 1f)
            // At 44dp the badge grid maps one unit to one dp.
            addView(fileBadge(x.name), LinearLayout.LayoutParams(px(44), px(44)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(px(10), 0, 0, 0)
                // Middle ellipsis keeps the extension visible on long names.
                addView(tv(x.name, 14f, CC.INK, true).apply { maxLines = 1; ellipsize = TextUtils.TruncateAt.MIDDLE })
                addView(tv(xferStatus(x), 12f, CC.SUB, false).apply {
                    setPadding(0, px(4), 0, 0)
                })
            }, LinearLayout.LayoutParams(0, WRAP, 1f))
            val uri = x.uri
            // Only finished files with a uri open on tap. The chooser grants read access, and a
            // missing handler shows a toast instead of throwing.
            if (x.state == "done" && uri != null) {
                setOnClickListener {
                    try {
                        ctx.startActivity(Intent.createChooser(
                            Intent(Intent.ACTION_VIEW).setDataAndType(uri, MediaKind.mime(x.name))
                                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "打开方式"))
                    } catch (_: Exception) {
                        Toast.makeText(ctx, "没有可以打开这个文件的应用", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

    private fun xferStatus(x: Xfer) = run {
        // Percent is done × 100 / size; 512 of 2048 gives 25. A size of 0 gives 0 rather than
        // dividing.
        val pct = if (x.size > 0) (x.done * 100 / x.size).toInt() else 0
        when (x.state) {
            "receiving", "sending" -> "$pct% · ${FileXfer.human(x.done)} / ${FileXfer.human(x.size)}"
            "done" -> "已完成 · ${FileXfer.human(x.size)}"
            "failed" -> "失败：${x.msg}"
            "offering" -> "等待对方确认…"
            "verifying" -> "校验中…"
            "cancelled" -> "已取消"
            else -> x.state
        }
    }

    /** 图片/视频卡：圆角缩略图，高度按图片比例（0.6~1.5 倍宽）；视频加播放标和时长 */
    private fun mediaCard(x: Xfer, kind: Int, uri: Uri): View {
        // Card width is 240dp or 62% of the screen, whichever is smaller.
        val maxW = minOf(px(240), ctx.resources.displayMetrics.widthPixels * 62 / 100)
        val cachedThumb = Thumbs.get(uri)
        val rad = px(14).toFloat()
        // Height follows the picture's aspect ratio, clamped between 0.6 and 1.5 times the width.
        // With maxW 600, a 1000×2000 image gives ratio 2, clamped to 1.5, so 900. With no bitmap
        // it is 3/4 of the width, 450.
        fun hOf(bmp: Bitmap?) = if (bmp != null && bmp.width > 0) (maxW * (bmp.height.toFloat() / bmp.width).coerceIn(0.6f, 1.5f)).toInt() else maxW * 3 / 4
        val box = FrameLayout(ctx).apply {
            setBackgroundColor(Color.parseColor("#1F000000"))
            outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) { outline.setRoundRect(0, 0, view.width, view.height, rad) }
            }
            clipToOutline = true
            layoutParams = LinearLayout.LayoutParams(maxW, hOf(cachedThumb))
            val img = ImageView(ctx).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
            addView(img, FrameLayout.LayoutParams(MATCH, MATCH))
            // A cached thumbnail is used at once. Otherwise the load callback sets the image and
            // resizes the card to its ratio, and a null result keeps the placeholder.
            if (cachedThumb != null) img.setImageBitmap(cachedThumb)
            else Thumbs.load(ctx, uri, kind) { bmp ->
                if (bmp != null) {
                    img.setImageBitmap(bmp)
                    (layoutParams as? LinearLayout.LayoutParams)?.let { it.height = hOf(bmp); layoutParams = it }
                }
            }
            // A video gets a play mark, plus a duration badge when Thumbs reports a positive
            // length.
            if (kind == MediaKind.VIDEO) {
                addView(tv("▶", 20f, Color.WHITE, true).apply { gravity = Gravity.CENTER; background = circle(Color.parseColor("#88000000")) },
                    FrameLayout.LayoutParams(px(46), px(46), Gravity.CENTER))
                val ms = Thumbs.duration(uri)
                if (ms > 0) addView(tv(Thumbs.clock(ms), 11f, Color.WHITE, true).apply { setPadding(px(7), px(2), px(7), px(2)); background = ctx.shape(Color.parseColor("#99000000"), 8f) },
                    FrameLayout.LayoutParams(WRAP, WRAP, Gravity.BOTTOM or Gravity.END).apply { setMargins(px(6), px(6), px(6), px(6)) })
            }
            // Unfinished transfers show their status over the whole thumbnail.
            if (x.state != "done") addView(tv(xferStatus(x), 12.5f, Color.WHITE, true).apply {
                gravity = Gravity.CENTER; setPadding(px(10), px(10), px(10), px(10))
                setBackgroundColor(Color.parseColor("#88000000"))
            }, FrameLayout.LayoutParams(MATCH, MATCH))
            // Every card opens the viewer on tap; openViewer decides whether it actually opens.
            setOnClickListener { openViewer(x, kind, uri) }
        }
        return box
    }

    private fun openViewer(x: Xfer, kind: Int, uri: Uri) {
        // Unfinished received files do nothing; my own files open even mid-transfer.
        if (x.state != "done" && !x.send) return
        // 只有自己发出且已完成的文件可在查看器里撤回
        val recall: (() -> Unit)? = if (x.send && x.state == "done") ({ confirmRecallFile(x) }) else null
        MediaViewer.show(ctx, uri, x.name, x.size, kind, recall)
    }

    private fun confirmRecallFile(x: Xfer) {
        val p = peer ?: return
        // The warning about stopping the rest of the batch is shown only while the file is still
        // transferring. Confirming calls FileXfer.recallSent.
        AlertDialog.Builder(ctx).setTitle("撤回这个文件？")
            .setMessage("撤回后，这个文件会从你和「${p.name}」的聊天里一起消失，没有时间限制。\n" +
                "\n对方使用新版本的瞬流Pro（安卓版 / 电脑版）时，已经保存到对方设备里的文件也会被一并删除（对方不在线，会在上线后自动执行）；对方使用不认识文件撤回的旧版本时，只会撤掉聊天记录，已保存的文件不会被删除。已经被对方转发、另存或截图的内容无法收回。" +
                (if (x.active) "\n\n这个文件还在传输中，撤回会中止本批其余尚未完成的文件。" else ""))
            .setPositiveButton("撤回") { _, _ -> FileXfer.recallSent(x) }
            .setNegativeButton("取消", null).show()
    }

    private fun confirmRecall(msgId: String) {
        val p = peer ?: return
        // The hub recall is made only after confirmation and uses the peer read when the dialog
        // was built.
        AlertDialog.Builder(ctx).setTitle("撤回这条消息？")
            .setMessage("撤回后，这条消息会从你和「${p.name}」的聊天记录里一起删除，" +
                "没有时间限制，对方看不到任何痕迹。\n\n如果对方现在不在线，会在对方上线后自动撤回。" +
                "已经被对方复制、截图的内容无法收回。")
            .setPositiveButton("撤回") { _, _ -> hub.recall(p.id, msgId) }
            .setNegativeButton("取消", null).show()
    }

    private fun showSas() {
        val p = peer ?: return
        val s = hub.sas(p.id)
        // No dialog appears until the hub has a safety code; the menu shows a toast in that case
        // instead.
        if (s.isEmpty()) return
        AlertDialog.Builder(ctx).setTitle("🔒 安全码")
            .setMessage("$s\n\n请和对方当面（或电话）核对：两台设备上显示的这串数字必须完全一样，才说明没有人在中间窃听。")
            .setPositiveButton("知道了", null).show()
    }

    private fun menu() {
        val p = peer ?: return
        // Item 0 checks the safety code; item 1 asks again before clearing this device's history
        // for the peer.
        AlertDialog.Builder(ctx).setItems(arrayOf("核对安全码", "清空聊天记录")) { _, which ->
            if (which == 0) { if (hub.sas(p.id).isEmpty()) Toast.makeText(ctx, "还没建立加密连接", Toast.LENGTH_SHORT).show() else showSas() }
            else AlertDialog.Builder(ctx).setMessage("清空与「${p.name}」的聊天记录？（只清本机）")
                .setPositiveButton("清空") { _, _ -> hub.clear(p.id) }.setNegativeButton("取消", null).show()
        }.show()
    }
}
