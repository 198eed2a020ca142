/*
 * Browses a paired device's files inside a full-screen overlay. open() connects on a worker
 * thread, reads per-category counts and draws the home tile grid. Tapping a tile loads a category
 * page, a folder, or search results. Each fetch runs on a background thread through the
 * Browse.Client, and its result is applied via ui.post only if cat (and dirPath) still match the
 * request. openDir, openCat and renderHome call navSave before rebuilding content, and the row and
 * grid renderers call restoreScroll, so each viewKey keeps its own scroll offset. Rename, delete
 * and new-folder actions reload the current view through refreshAfterWrite. handleBack walks from
 * the preview, to the parent folder, to home, and finally to onExit.
 */
package com.zalvoza.app

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

import java.io.File
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

// 文件浏览：浏览已配对设备上的文件
//  · 分类：图片 / 视频 / 音频 / 文档 / 安装包 / 压缩包 / 收藏 / 全部文件 + 截屏 / 应用集
//  · 搜索：按文件名搜索；点击图片/视频展开预览（可下载）；下载保存到本机「下载」下的应用文件夹
//  · 全部文件：目录浏览，可新建文件夹、改名、删除
//  · 返回逐层上退；离开层级时记忆滚动位置，再进恢复
class BrowsePage(private val act: Activity, private val onExit: () -> Unit) {

    /**
     * Root overlay that the host places on screen. It starts GONE; open makes it visible and close
     * hides it again.
     */
    val view = FrameLayout(act).apply { setBackgroundColor(BG); visibility = View.GONE }

    /**
     * Worker threads never touch views directly. Every network result is posted through this
     * main-looper handler.
     */
    private val ui = Handler(Looper.getMainLooper())
    private var peer: Paired? = null
    private var client: Browse.Client? = null
    /**
     * Generation counter, incremented by open and close. loadThumb captures it before fetching and
     * drops any bitmap whose generation no longer matches, so thumbnails from a previous device or
     * a closed page are never applied.
     */
    @Volatile private var gen = 0
    /**
     * Any other value is a category id from MAIN or QUICK. The "all" tile never lands here because
     * it switches to "dir". Every async reply compares against this field before touching the UI.
     */
    private var cat: String? = null            // null = 首页；"search" = 搜索结果；"dir" = 文件浏览器
    private var dirPath = ""                   // cat=="dir" 时当前路径，"" = 根目录
    /**
     * Entries of the current category, search or folder. Each level change clears it, and "load
     * more" appends to it. renderItems filters and draws from it.
     */
    private val items = ArrayList<BItem>()
    /**
     * Item count reported by the peer for the current list or search. A "load more" link is shown
     * while items.size is below it.
     */
    private var total = 0
    private var searchSeq = 0
    /**
     * Category id mapped to the count read once per open(). tileGrid shows it under each tile, and
     * negative values select the warning labels.
     */
    private val counts = HashMap<String, Int>()
    /**
     * Decoded thumbnails keyed by item id, kept for the whole session with one device and cleared
     * by open(). Re-rendering after paging, filtering or a write reuses them instead of
     * refetching.
     */
    private val thumbCache = HashMap<String, Bitmap>()

    // 记忆各层级滚动位置，再进恢复
    private val scrollMem = HashMap<String, Int>()  // viewKey → 离开时的 scrollY
    private var curKey = ""                    // 当前视图的 viewKey
    /**
     * Set by navSave and consumed once by restoreScroll, which resets it to null. Later re-renders
     * in the same view, such as filtering or paging, therefore leave the current position alone.
     */
    private var pendingY: Int? = null          // 下一次重绘内容高度已就位时要恢复的位置

    private val searchEt: EditText
    private val statusTv: TextView
    private val content: LinearLayout
    private var scroll: ScrollView? = null

    // 预览浮层（主视图内浮出；系统返回先关它而不退整层）「下载」按钮始终可见，
    // 图片点图关闭、视频靠系统控制条；pvItem 供下载按钮取当前条目
    private val previewBox: FrameLayout
    private val previewImg: ImageView
    private val previewVid: VideoView
    private var pvItem: BItem? = null
    private var pvFile: File? = null

    /**
     * fav is a var because starView flips it in place, so a later re-render shows the new state
     * without refetching. An id starting with "app:" changes the icon, the colour, the click
     * behaviour and the saved file name.
     */
    data class BItem(val id: String, val name: String, val size: Long, val ts: Long, val mime: String, var fav: Boolean)

    /**
     * Stacks the top bar, status line and scrolling content column in a vertical column, then adds
     * the black preview overlay on top of that column in the same FrameLayout. The search
     * listeners are attached last because they use fields assigned above.
     */
    init {
        // 顶栏：返回 · 搜索框
        val topBar = LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(px(16), px(14), px(16), px(4))
            val back = FrameLayout(act).apply {
                background = shape(Color.WHITE, 20f); isClickable = true
                addView(icon("back", INK, 2.1f), FrameLayout.LayoutParams(px(20), px(20), Gravity.CENTER))
                // The on-screen back arrow takes the same path as system back, so it first closes
                // an open preview.
                setOnClickListener { handleBack() }
            }
            addView(back, LinearLayout.LayoutParams(px(40), px(40)))
            val searchBox = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = shape(Color.parseColor("#E9EBEE"), 22f)
                setPadding(px(14), 0, px(10), 0)
                addView(icon("search", SUB, 2f), LinearLayout.LayoutParams(px(19), px(19)))
                searchEt = EditText(act).apply {
                    hint = "搜索"; textSize = 16f; setTextColor(INK); setHintTextColor(SUB)
                    setBackground(null); setSingleLine(true)
                    // Makes the keyboard's action key send IME_ACTION_SEARCH, which the
                    // editor-action listener below turns into doSearch.
                    imeOptions = EditorInfo.IME_ACTION_SEARCH
                    setPadding(px(8), 0, 0, 0)
                }
                addView(searchEt, LinearLayout.LayoutParams(0, px(44), 1f))
            }
            addView(searchBox, LinearLayout.LayoutParams(0, px(44), 1f).apply { leftMargin = px(10) })
        }

        statusTv = txt("", 12.5f, SUB).apply { setPadding(px(20), px(6), px(20), 0) }
        content = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL; setPadding(px(16), px(10), px(16), px(24)) }
        /**
         * Fill-viewport lets short content stretch to the scroll height.
         */
        scroll = ScrollView(act).apply { isFillViewport = true; addView(content) }

        view.addView(LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            addView(topBar)
            addView(statusTv)
            // Zero height with weight 1 gives the scroll view all the space left under the top bar
            // and status line.
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }, FrameLayout.LayoutParams(-1, -1))

        // 预览浮层：黑底盖住整页，顶上常驻一排「下载」「关闭」
        previewImg = ImageView(act).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        previewVid = VideoView(act).apply { visibility = View.GONE }
        previewBox = FrameLayout(act).apply {
            setBackgroundColor(Color.BLACK); visibility = View.GONE
            addView(previewImg, FrameLayout.LayoutParams(-1, -1))
            addView(previewVid, FrameLayout.LayoutParams(-1, -1))
            // 顶部按钮条：下载 / 关闭，始终可见（图片点图也能关）
            val bar = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#66000000")); setPadding(px(12), px(10), px(12), px(10))
                addView(txt("下载", 15f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; isClickable = true
                    background = shape(Color.parseColor("#2FA8A0"), 20f)
                    setPadding(px(24), px(9), px(24), px(9))
                    setOnClickListener { val item = pvItem; hidePreview(); if (item != null) download(item) }
                })
                addView(txt("关闭", 15f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; isClickable = true
                    background = shape(Color.parseColor("#44FFFFFF"), 20f)
                    setPadding(px(24), px(9), px(24), px(9))
                    setOnClickListener { hidePreview() }
                }, LinearLayout.LayoutParams(-2, -2).apply { leftMargin = px(12) })
            }
            // The button bar is added after the image and video views, so it draws on top of both
            // and stays reachable.
            addView(bar, FrameLayout.LayoutParams(-1, -2, Gravity.TOP))
        }
        /**
         * Added after the main column, so when visible it covers the whole page.
         */
        view.addView(previewBox, FrameLayout.LayoutParams(-1, -1))

        /**
         * Only the search action triggers a query, and the query is trimmed. An empty query while
         * showing results returns to home (see doSearch).
         */
        searchEt.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) { doSearch(searchEt.text.toString().trim()); true } else false
        }
        searchEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // On home, in folders and in search results, typing has no effect until the search key
            // is pressed.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 分类页里输入 = 即时过滤已加载条目（search 模式靠回车触发）
                if (cat != null && cat != "search" && cat != "dir") filterCurrent(s?.toString()?.trim() ?: "")
            }
            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Converts dp to pixels and truncates. For example, 16dp at density 2.75 gives 44 px.
     */
    private fun px(dp: Int) = (dp * act.resources.displayMetrics.density).toInt()
    /**
     * The radius is truncated to whole dp before conversion, so 16.5f behaves like 16dp.
     */
    private fun shape(color: Int, radiusDp: Float) = GradientDrawable().apply { setColor(color); cornerRadius = px(radiusDp.toInt()).toFloat() }
    private fun linearParams(w: Int, h: Int, top: Int = 0) = LinearLayout.LayoutParams(w, h).apply { topMargin = px(top) }
    private fun txt(s: String, sp: Float, color: Int, bold: Boolean = false) = TextView(act).apply {
        text = s; textSize = sp; setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
        includeFontPadding = false
    }
    private fun icon(kind: String, color: Int, sw: Float = 1.9f) = IconView(act, kind, color, false, sw)

    // ---- 层级记忆 / 返回 ----
    private fun viewKey() = when {
        cat == null -> "home"
        cat == "dir" -> "dir:$dirPath"
        else -> "cat:$cat"
    }

    // 离开当前层级：记住滚动位置；再进同层恢复到上次位置（切到别层则下次首次进入从顶开始）
    private fun navSave() {
        if (curKey.isNotEmpty()) scroll?.let { scrollMem[curKey] = it.scrollY }
        val k = viewKey()
        pendingY = if (k == curKey) scroll?.scrollY else (scrollMem[k] ?: 0)
        curKey = k
    }

    // 在内容装填完成后把位置拨回去；用 post 等布局就位（scrollTo 早于高度生效会被夹到 0）
    private fun restoreScroll() {
        // One-shot: clearing pendingY here means only the first renderer call after a level switch
        // moves the scroll.
        val y = pendingY ?: return
        pendingY = null
        scroll?.post { scroll?.scrollTo(0, y) }
    }

    // ---- 入口 ----
    fun open(p: Paired) {
        client?.close(); client = null
        peer = p; cat = null; items.clear(); counts.clear(); thumbCache.clear(); gen++
        scrollMem.clear(); curKey = ""   // 换设备：清掉上一台的位置记忆
        view.visibility = View.VISIBLE
        statusTv.text = "正在连接「${p.name}」…"
        content.removeAllViews()
        val g = gen
        thread {
            try {
                // Prefers the newest address known in Link.peers for this id, and falls back to
                // the address stored in the Paired record.
                val fresh = Link.peers[p.id]
                val ip = fresh?.ip ?: p.ip
                val port = fresh?.port ?: p.port
                // Opens a session with the pair's pin, the "browse" tag and Link.name, then wraps
                // it in a Browse.Client. The client is stored before cats() so later taps can use
                // it.
                val s = Session.connect(ip, port, p.pin, "browse", Link.name)
                val c = Browse.Client(s)
                ui.post { if (g == gen) client = c else c.close() }
                val arr = c.cats()
                ui.post {
                    if (g != gen) return@post
                    statusTv.text = "正在浏览「${p.name}」的文件"
                    // Each entry must be an object with "id" and "n". A missing "n" counts as 0,
                    // and a null array leaves counts empty, so tiles show no count line.
                    if (arr != null) for (i in 0 until arr.length()) {
                        val o = arr.optJSONObject(i) ?: continue
                        counts[o.optString("id")] = o.optInt("n", 0)
                    }
                    renderHome()
                }
            } catch (e: Exception) {
                ui.post { if (g == gen) statusTv.text = "连接失败：${e.message ?: ""}" }
            }
        }
    }

    /**
     * Stops playback only when the video view is the one showing. Errors from stopPlayback are
     * ignored so the overlay always hides. An image stays assigned but hidden.
     */
    private fun hidePreview() {
        if (previewVid.visibility == View.VISIBLE) {
            try { previewVid.stopPlayback() } catch (_: Exception) {}
            pvFile?.delete(); pvFile = null
            previewVid.visibility = View.GONE
        }
        previewBox.visibility = View.GONE
    }

    /**
     * Incrementing gen discards in-flight thumbnails. Nulling client makes every later action that
     * starts with "client ?: return" do nothing until the next open.
     */
    fun close() {
        gen++
        client?.close(); client = null
        view.visibility = View.GONE
        hidePreview()
    }

    // 系统返回：预览浮层 → 文件浏览器逐级上退 → 分类页 → 退层
    fun handleBack() {
        if (previewBox.visibility == View.VISIBLE) { hidePreview(); return }
        if (cat == "dir") {
            if (dirPath.isEmpty()) { cat = null; items.clear(); renderHome() }
            else openDir(dirPath.substringBeforeLast('/', ""))
            return
        }
        if (cat != null) { cat = null; items.clear(); renderHome() }
        else { close(); onExit() }
    }

    // ---- 首页 ----
    private fun renderHome() {
        navSave()            // 从下级返回的路上到这里，固定记一笔首页位置
        content.removeAllViews()
        // 对方未授媒体权限：说明怎么授权
        if (client?.noPerm == true)
            content.addView(txt("对方手机还没给瞬流授权「照片和视频」，图片、视频、音频、文档这些分类都是空的。请在对方手机上打开：瞬流 → 设置 → 文件浏览 → 点「授权照片 / 视频 / 音频」，允许后重新打开这里。", 14f, Color.parseColor("#4A4F57")).apply {
                setLineSpacing(0f, 1.35f); setPadding(px(6), px(2), px(6), px(12))
            })
        val main = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; background = shape(Color.WHITE, 26f)
            setPadding(px(10), px(20), px(10), px(16))
            addView(tileGrid(MAIN, boxed = true))
        }
        content.addView(main, linearParams(-1, -2))

        val second = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL; background = shape(Color.WHITE, 26f)
            setPadding(px(10), px(18), px(10), px(16))
            addView(LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(px(10), 0, px(6), px(6))
                addView(txt("快捷访问", 17f, Color.parseColor("#4A4F57"), true),
                    LinearLayout.LayoutParams(0, -2, 1f))
            })
            addView(tileGrid(QUICK, boxed = false))
        }
        content.addView(second, linearParams(-1, -2, 14))
    }

    // defs 每项：id, 标题, 颜色, 图标
    private fun tileGrid(defs: List<Array<String>>, boxed: Boolean): View {
        val col = LinearLayout(act).apply { orientation = LinearLayout.VERTICAL }
        var row: LinearLayout? = null
        defs.forEachIndexed { i, s ->
            if (i % 4 == 0) { row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                col.addView(row, linearParams(-1, -2, if (i == 0) 0 else 14)) }
            val cell = LinearLayout(act).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
                isClickable = true
                if (boxed) {
                    addView(FrameLayout(act).apply {
                        background = shape(Color.parseColor(s[2]), 17f)
                        addView(icon(s[3], Color.WHITE, 2f), FrameLayout.LayoutParams(px(32), px(32), Gravity.CENTER))
                    }, LinearLayout.LayoutParams(px(60), px(60)))
                } else {
                    addView(FrameLayout(act).apply {
                        addView(icon(s[3], Color.parseColor(s[2]), 1.8f), FrameLayout.LayoutParams(px(38), px(38), Gravity.CENTER))
                    }, LinearLayout.LayoutParams(px(60), px(52)))
                }
                addView(txt(s[1], 16.5f, INK).apply { setPadding(0, px(8), 0, 0) })
                val n = counts[s[0]]
                addView(txt(when {
                    n == null -> ""
                    n == -2 -> "所有文件"
                    n < 0 -> "未授权"
                    else -> DecimalFormat("#,###").format(n) + " 项"
                }, 13.5f, SUB).apply { setPadding(0, px(3), 0, 0) })
                // The "all" tile opens the folder browser at the root; every other id opens its
                // category page.
                setOnClickListener { if (s[0] == "all") openDir("") else openCat(s[0]) }
            }
            row!!.addView(cell, LinearLayout.LayoutParams(0, -2, 1f))
        }
        // Pads the last row with invisible weighted spacers so its tiles keep a quarter width.
        // QUICK has 2 tiles, so 2 spacers; MAIN has 8, so none.
        val rem = defs.size % 4
        if (rem in 1..3) for (i in 0 until 4 - rem) row!!.addView(View(act), LinearLayout.LayoutParams(0, 1, 1f))
        return col
    }

    // ---- 文件浏览器（全部文件）----
    // 写操作失败时取对方返回的 msg，没有就用兜底文案
    private fun msgOf(r: JSONObject?, fallback: String): String = r?.optString("msg").orEmpty().ifEmpty { fallback }

    // 写操作成功后重载当前视图（搜索结果不重载）；同一视图重载时 navSave 保留当前滚动位置
    private fun refreshAfterWrite() {
        if (cat == "dir") openDir(dirPath)
        else cat?.let { if (it != "search") openCat(it) }
    }

    /**
     * File entries pass their id with an empty path; folder rows pass an empty id with their path.
     * The peer is asked only after confirmation. Success means the reply's op is "ok"; a null
     * reply or any other op shows the peer's msg or the fallback text.
     */
    private fun doDelete(id: String, path: String, name: String) {
        val c = client ?: return
        AlertDialog.Builder(act).setTitle("删除")
            .setMessage("确定删除「$name」？\n删掉就找不回来了。")
            .setPositiveButton("删除") { _, _ ->
                thread {
                    val r = c.del(id, path)
                    ui.post {
                        if (r?.optString("op") == "ok") { Toast.makeText(act, "已删除：$name", Toast.LENGTH_SHORT).show(); refreshAfterWrite() }
                        else Toast.makeText(act, msgOf(r, "删除失败"), Toast.LENGTH_LONG).show()
                    }
                }
            }.setNegativeButton("取消", null).show()
    }

    /**
     * The field starts with the current name and the cursor at its end. An empty or unchanged name
     * closes the dialog without any request.
     */
    private fun doRename(id: String, path: String, name: String) {
        val c = client ?: return
        val input = EditText(act).apply { setText(name); setSelection(name.length) }
        AlertDialog.Builder(act).setTitle("改名")
            .setView(FrameLayout(act).apply {
                setPadding(px(20), px(8), px(20), 0)
                addView(input, FrameLayout.LayoutParams(-1, -2))
            })
            .setPositiveButton("改名") { _, _ ->
                val nn = input.text.toString().trim()
                if (nn.isEmpty() || nn == name) return@setPositiveButton
                thread {
                    val r = c.rename(id, path, nn)
                    ui.post {
                        if (r?.optString("op") == "ok") { Toast.makeText(act, "已改名", Toast.LENGTH_SHORT).show(); refreshAfterWrite() }
                        else Toast.makeText(act, msgOf(r, "改名失败"), Toast.LENGTH_LONG).show()
                    }
                }
            }.setNegativeButton("取消", null).show()
        restoreScroll()  // 弹出对话框后把待恢复的滚动位置拨回
    }

    // 行尾文字小按钮
    private fun smallAct(label: String, color: Int, onClick: () -> Unit) =
        txt(label, 13f, color).apply {
            setPadding(px(10), px(6), px(10), px(6)); isClickable = true
            setOnClickListener { onClick() }
        }

    /**
     * Sets cat and dirPath before navSave so the new folder gets its own key. The header and the
     * new-folder link are drawn at once, and the listing is appended when the reply arrives.
     */
    private fun openDir(path: String) {
        val c = client ?: return
        cat = "dir"; dirPath = path
        navSave()
        items.clear(); total = 0
        content.removeAllViews()
        content.addView(txt("全部文件" + (if (path.isEmpty()) "" else " / $path"), 19f, INK, true).apply {
            setPadding(px(4), px(2), 0, px(10))
        })
        // 新建文件夹
        content.addView(txt("＋ 新建文件夹", 14.5f, Color.parseColor("#2F7CD6"), true).apply {
            setPadding(px(4), 0, 0, px(10)); isClickable = true
            setOnClickListener {
                val input = EditText(act).apply { hint = "文件夹名字" }
                AlertDialog.Builder(act).setTitle("新建文件夹")
                    .setView(FrameLayout(act).apply {
                        setPadding(px(20), px(8), px(20), 0)
                        addView(input, FrameLayout.LayoutParams(-1, -2))
                    })
                    .setPositiveButton("新建") { _, _ ->
                        val nn = input.text.toString().trim()
                        if (nn.isEmpty()) return@setPositiveButton
                        val c2 = client ?: return@setPositiveButton
                        // The folder is captured at tap time. After creating it, the list reloads
                        // only if the user is still in that same folder.
                        val parent = dirPath
                        thread {
                            val r = c2.mkdir(parent, nn)
                            ui.post {
                                if (r?.optString("op") == "ok") {
                                    Toast.makeText(act, "已新建：$nn", Toast.LENGTH_SHORT).show()
                                    if (cat == "dir" && dirPath == parent) openDir(parent)
                                } else Toast.makeText(act, msgOf(r, "新建失败"), Toast.LENGTH_LONG).show()
                            }
                        }
                    }.setNegativeButton("取消", null).show()
            }
        })
        statusTv.text = "正在读取目录…"
        thread {
            val r = c.dir(path)
            ui.post {
                // Drops the reply if the user has since left this folder, including moving into
                // another folder.
                if (cat != "dir" || dirPath != path) return@post
                when {
                    r == null -> statusTv.text = "目录读取失败"
                    // An op of "grantfs" replaces the listing with setup guidance for the peer,
                    // and the status line is cleared.
                    r.optString("op") == "grantfs" -> {
                        statusTv.text = ""
                        // 对方未开所有文件访问：给出开启指引
                        content.addView(txt("对方还没给瞬流开「所有文件访问」，暂时看不了全部文件。请在对方手机上打开：瞬流 → 设置 → 文件浏览 → 「开启所有文件访问」，在系统页面里允许。", 14.5f, Color.parseColor("#4A4F57")).apply {
                            setLineSpacing(0f, 1.35f); setPadding(px(6), px(8), px(6), 0)
                        })
                    }
                    r.optString("op") != "dir" -> statusTv.text = "目录读取失败"
                    else -> {
                        statusTv.text = if (path.isEmpty()) "全部文件 · 根目录" else "全部文件 / $path"
                        val arr = r.optJSONArray("entries") ?: JSONArray()
                        for (i in 0 until arr.length()) {
                            val e = arr.optJSONObject(i) ?: continue
                            // Subfolders are added as rows right away. Files are collected into
                            // items and drawn in one renderRows call, so folders always come
                            // before files.
                            if (e.optBoolean("dir")) {
                                content.addView(dirRow(e.optString("name"), e.optString("path")),
                                    linearParams(-1, -2, 8))
                            } else items.add(BItem(e.optString("id"), e.optString("name"), e.optLong("size"),
                                e.optLong("ts"), e.optString("mime"), e.optBoolean("fav")))
                        }
                        if (items.isNotEmpty()) renderRows(items.toList())
                        // The empty message depends on the raw entry count, so a folder holding
                        // only non-object entries shows neither rows nor the message.
                        if (arr.length() == 0)
                            content.addView(txt("这个文件夹是空的", 14.5f, SUB).apply { setPadding(px(6), px(16), 0, 0) })
                    }
                }
            }
        }
    }

    /**
     * A tap opens the subfolder, while the rename and delete buttons take their own clicks first.
     * Both actions address the folder by path with an empty id.
     */
    private fun dirRow(name: String, path: String) = LinearLayout(act).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        background = shape(Color.WHITE, 16f); setPadding(px(12), px(10), px(8), px(10)); isClickable = true
        addView(FrameLayout(act).apply {
            background = shape(Color.parseColor("#2FA8A0"), 11f)
            addView(icon("folder", Color.WHITE, 2f), FrameLayout.LayoutParams(px(24), px(24), Gravity.CENTER))
        }, LinearLayout.LayoutParams(px(48), px(48)))
        addView(txt(name, 15f, INK).apply { setPadding(px(12), 0, px(6), 0) },
            LinearLayout.LayoutParams(0, -2, 1f))
        addView(smallAct("改名", Color.parseColor("#2F7CD6")) { doRename("", path, name) })
        addView(smallAct("删除", Color.parseColor("#C93A3A")) { doDelete("", path, name) })
        addView(txt("›", 18f, SUB))
        setOnClickListener { openDir(path) }
    }

    // ---- 分类页 ----
    private fun openCat(c: String) {
        val cl = client ?: return
        cat = c
        navSave()
        items.clear(); total = 0
        statusTv.text = "正在读取「${peer?.name ?: ""}」的${catLabel(c)}…"
        content.removeAllViews()
        content.addView(txt(catLabel(c), 19f, INK, true).apply { setPadding(px(4), px(2), 0, px(10)) })
        thread {
            val r = cl.list(c, 0, 60)
            ui.post {
                if (cat != c) return@post
                if (r == null) { statusTv.text = "读取失败"; return@post }
                total = r.optInt("total", 0)
                appendItems(r)
                statusTv.text = "「${peer?.name ?: ""}」的${catLabel(c)} · 共 $total 项"
                renderItems()
            }
        }
    }

    /**
     * A reply without "items" adds nothing, and non-object entries are skipped. Missing fields
     * fall back to optString/optLong/optBoolean defaults.
     */
    private fun appendItems(r: JSONObject) {
        val arr = r.optJSONArray("items") ?: return
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            items.add(BItem(o.optString("id"), o.optString("name"), o.optLong("size"), o.optLong("ts"), o.optString("mime"), o.optBoolean("fav")))
        }
    }

    // ---- 搜索 ----
    private fun doSearch(q: String) {
        val c = client ?: return
        if (q.isEmpty()) { if (cat == "search") { cat = null; renderHome() }; return }
        cat = "search"; items.clear()
        val seq = ++searchSeq
        content.removeAllViews()
        content.addView(txt("搜索「$q」", 19f, INK, true).apply { setPadding(px(4), px(2), 0, px(10)) })
        statusTv.text = "正在搜索…"
        thread {
            val r = c.search(q)
            ui.post {
                if (cat != "search" || seq != searchSeq) return@post
                if (r == null) { statusTv.text = "搜索失败"; return@post }
                total = r.optInt("total", 0)
                appendItems(r)
                statusTv.text = "找到 $total 项"
                renderItems()
            }
        }
    }

    // ---- 条目渲染 ----
    private fun filterCurrent(q: String) { renderItems(q) }

    /**
     * Keeps child 0, the title row, and rebuilds the rest. The filter is a case-insensitive
     * substring match on the name, so "ab" matches "IMG_AB.jpg". Images, screenshots and apps use
     * the three-column grid; everything else uses rows.
     */
    private fun renderItems(filter: String = "") {
        // 保留首条标题行，其余重建
        while (content.childCount > 1) content.removeViewAt(1)
        val show = if (filter.isEmpty()) items else items.filter { it.name.lowercase().contains(filter.lowercase()) }
        if (show.isEmpty()) { content.addView(txt("这里还没有内容", 14.5f, SUB).apply { setPadding(px(6), px(16), 0, 0) }); return }

        if (cat == "img" || cat == "shot" || cat == "app") renderGrid(show) else renderRows(show)

        // 分页：还有更多就显示加载更多（搜索不分页）
        if (filter.isEmpty() && items.size < total && cat != "search") {
            content.addView(txt("加载更多（已显示 ${items.size} / $total）", 15f, Color.parseColor("#2F7CD6"), true).apply {
                gravity = Gravity.CENTER; setPadding(0, px(18), 0, px(10)); isClickable = true
                setOnClickListener {
                    val c = client ?: return@setOnClickListener
                    val cc = cat ?: return@setOnClickListener
                    val off = items.size
                    thread {
                        val r = c.list(cc, off, 60)
                        ui.post { if (r != null && cat == cc && items.size == off) { appendItems(r); renderItems() } }
                    }
                }
            })
        }
    }

    /**
     * Grid cell side: screen width minus 16dp content padding on each side (32dp) and two 8dp gaps
     * (16dp), divided by 3. For example, at 1080 px and density 3: (1080 − 96 − 48) / 3 = 312 px.
     */
    private fun renderGrid(show: List<BItem>) {
        restoreScroll()
        val cellW = (act.resources.displayMetrics.widthPixels - px(32) - px(16)) / 3
        var row: LinearLayout? = null
        show.forEachIndexed { i, it ->
            if (i % 3 == 0) { row = LinearLayout(act).apply { orientation = LinearLayout.HORIZONTAL }
                content.addView(row, linearParams(-1, -2, if (i == 0) 0 else 8)) }
            val cell = FrameLayout(act).apply {
                background = shape(Color.parseColor("#E4E8EE"), 12f); isClickable = true
                val iv = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                addView(iv, FrameLayout.LayoutParams(-1, -1))
                val ph = icon(iconForItem(it), Color.WHITE, 2f)
                addView(ph, FrameLayout.LayoutParams(px(30), px(30), Gravity.CENTER))
                // The star sits top-right and the download button bottom-right. Their own clicks
                // stop a tap there from opening the preview.
                addView(starView(it), FrameLayout.LayoutParams(px(30), px(30), Gravity.TOP or Gravity.END))
                // 下载小钮：点整格是预览，下载单独给个入口
                addView(txt("↓", 16f, Color.WHITE, true).apply {
                    gravity = Gravity.CENTER; isClickable = true
                    background = shape(Color.parseColor("#CC2FA8A0"), 15f)
                    setOnClickListener { _ -> download(it) }
                }, FrameLayout.LayoutParams(px(30), px(30), Gravity.BOTTOM or Gravity.END))
                loadThumb(it, iv, ph)
                setOnClickListener { _ -> onItemClick(it) }
                // A long press opens the download / rename / delete menu, since a plain tap opens
                // the preview.
                setOnLongClickListener { _ -> itemMenu(it); true }
            }
            // Every cell except the first in a row gets an 8dp left gap, which matches the 16dp
            // subtracted for two gaps in cellW.
            row!!.addView(cell, LinearLayout.LayoutParams(cellW, cellW).apply { if (i % 3 != 0) leftMargin = px(8) })
        }
    }

    /**
     * One card per item: a coloured thumbnail box, the name cut in the middle after two lines,
     * size and date, action buttons and a star. A tap previews or opens the menu.
     */
    private fun renderRows(show: List<BItem>) {
        restoreScroll()
        for (it in show) {
            val card = LinearLayout(act).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                background = shape(Color.WHITE, 16f); setPadding(px(12), px(10), px(8), px(10)); isClickable = true
                val th = FrameLayout(act).apply {
                    background = shape(colorForItem(it), 11f)
                }
                val iv = ImageView(act).apply { scaleType = ImageView.ScaleType.CENTER_CROP }
                th.addView(iv, FrameLayout.LayoutParams(-1, -1))
                val ph = icon(iconForItem(it), Color.WHITE, 2f)
                th.addView(ph, FrameLayout.LayoutParams(px(24), px(24), Gravity.CENTER))
                addView(th, LinearLayout.LayoutParams(px(48), px(48)))
                loadThumb(it, iv, ph)
                addView(LinearLayout(act).apply {
                    orientation = LinearLayout.VERTICAL; setPadding(px(12), 0, px(6), 0)
                    addView(txt(it.name, 15f, INK).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.MIDDLE })
                    addView(txt("${fmtSize(it.size)} · ${fmtDate(it.ts)}", 12.5f, SUB).apply { setPadding(0, px(4), 0, 0) })
                }, LinearLayout.LayoutParams(0, -2, 1f))
                // 行操作小按钮：下载 / 改名 / 删除
                addView(smallAct("下载", Color.parseColor("#2FA8A0")) { download(it) })
                addView(smallAct("改名", Color.parseColor("#2F7CD6")) { doRename(it.id, "", it.name) })
                addView(smallAct("删除", Color.parseColor("#C93A3A")) { doDelete(it.id, "", it.name) })
                addView(starView(it), LinearLayout.LayoutParams(px(38), px(38)))
                setOnClickListener { _ -> onItemClick(it) }
            }
            content.addView(card, linearParams(-1, -2, 8))
        }
    }

    /**
     * Flips the flag and redraws the star at once, then sends the change on a worker thread
     * without waiting for or checking the reply. Nothing happens if there is no client.
     */
    private fun starView(it: BItem): TextView {
        val v = txt(if (it.fav) "★" else "☆", 19f, Color.parseColor(if (it.fav) "#F5A623" else "#C4C9D1"))
        v.gravity = Gravity.CENTER; v.isClickable = true
        v.setOnClickListener { _ ->
            val cl = client ?: return@setOnClickListener
            it.fav = !it.fav
            v.text = if (it.fav) "★" else "☆"
            v.setTextColor(Color.parseColor(if (it.fav) "#F5A623" else "#C4C9D1"))
            thread { cl.fav(it.id, it.fav) }
            if (cat == "fav" && !it.fav) { items.remove(it); total--; renderItems() }  // 收藏页取消就移除该项
        }
        return v
    }

    // ---- 缩略图（后台取，gen 变了就丢弃结果）----
    private fun loadThumb(it: BItem, iv: ImageView, ph: View) {
        thumbCache[it.id]?.let { iv.setImageBitmap(it); ph.visibility = View.GONE; return }
        val c = client ?: return
        val g = gen
        thread {
            val bytes = c.thumb(it.id) ?: return@thread  // 取不到：保留占位图标
            val b = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@thread
            ui.post { if (g == gen) { thumbCache[it.id] = b; iv.setImageBitmap(b); ph.visibility = View.GONE } }
        }
    }

    // ---- 动作 ----
    private fun onItemClick(it: BItem) {
        if (!it.id.startsWith("app:") && (it.mime.startsWith("image/") || it.mime.startsWith("video/"))) preview(it)
        else itemMenu(it)
    }

    /**
     * The menu index maps to download (0), rename (1) and delete (2).
     */
    private fun itemMenu(it: BItem) {
        AlertDialog.Builder(act).setTitle(it.name)
            .setItems(arrayOf("下载", "改名", "删除")) { _, w ->
                when (w) {
                    0 -> download(it)
                    1 -> doRename(it.id, "", it.name)
                    2 -> doDelete(it.id, "", it.name)
                }
            }.show()
    }

    /**
     * Fetches the whole file into the cache dir under a timestamped name before showing anything.
     * Video mime types play in the VideoView; every other type is decoded as a bitmap of at most
     * 1600 px, and a decode failure shows the load-failed toast.
     */
    private fun preview(it: BItem) {
        val c = client ?: return
        statusTv.text = "正在加载预览…"
        thread {
            val tmp = File(act.cacheDir, "browse_preview_${System.currentTimeMillis()}")
            val ok = c.get(it.id, tmp) { _, _ -> }
            ui.post {
                statusTv.text = ""
                if (!ok || !tmp.exists()) { tmp.delete(); Toast.makeText(act, "预览加载失败", Toast.LENGTH_SHORT).show(); return@post }
                pvItem = it
                if (it.mime.startsWith("video/")) {
                    previewImg.visibility = View.GONE
                    previewVid.visibility = View.VISIBLE
                    // Clears the box's tap-to-close handler so taps reach the media controller
                    // instead of closing the video.
                    previewBox.setOnClickListener(null)
                    val mc = MediaController(act)
                    mc.setAnchorView(previewVid)
                    previewVid.setMediaController(mc)
                    previewVid.setOnErrorListener { _, _, _ ->
                        Toast.makeText(act, "此视频格式无法在线播放，可用下载按钮下载后观看", Toast.LENGTH_LONG).show()
                        hidePreview(); true
                    }
                    pvFile?.delete(); pvFile = tmp
                    previewVid.setVideoPath(tmp.absolutePath)
                    previewBox.visibility = View.VISIBLE
                    previewVid.start()
                } else {
                    val b = decodeSampled(tmp, 1600)
                    tmp.delete()
                    if (b == null) { Toast.makeText(act, "预览加载失败", Toast.LENGTH_SHORT).show(); return@post }
                    previewVid.visibility = View.GONE
                    previewImg.visibility = View.VISIBLE
                    previewImg.setImageBitmap(b)
                    previewBox.visibility = View.VISIBLE
                    // For images, a tap anywhere on the overlay closes it. A long press on the
                    // image closes it and starts a download.
                    previewBox.setOnClickListener { hidePreview() }
                    Toast.makeText(act, "点「下载」保存原图 · 点图片关闭预览", Toast.LENGTH_SHORT).show()
                    previewImg.setOnLongClickListener { _ -> hidePreview(); download(it); true }
                    previewImg.setOnClickListener { hidePreview() }
                }
            }
        }
    }

    /**
     * Fetches into a temp file, copies it into the Downloads collection, and deletes the temp file
     * whether or not the save worked. "app:" entries get ".apk" appended to their saved name.
     */
    private fun download(it: BItem) {
        val c = client ?: return
        Toast.makeText(act, "开始下载：${it.name}", Toast.LENGTH_SHORT).show()
        thread {
            val tmp = File(act.cacheDir, "browse_dl_${System.currentTimeMillis()}")
            val ok = c.get(it.id, tmp) { _, _ -> }
            var saved = false
            if (ok && tmp.exists()) {
                saved = saveToDownloads(tmp, if (it.id.startsWith("app:")) "${it.name}.apk" else it.name, it.mime)
                try { tmp.delete() } catch (_: Exception) {}
            }
            ui.post { Toast.makeText(act, if (saved) "已保存到「下载/瞬流」：${it.name}" else "下载失败：${it.name}", Toast.LENGTH_LONG).show() }
        }
    }

    /**
     * Inserts a Downloads entry under the relative path, with an empty mime replaced by
     * application/octet-stream. It returns false if the insert or the output stream is null, or if
     * any step throws.
     */
    private fun saveToDownloads(src: File, name: String, mime: String): Boolean {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, mime.ifEmpty { "application/octet-stream" })
                put(MediaStore.Downloads.RELATIVE_PATH, "Download/瞬流")
            }
            val uri = act.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return false
            act.contentResolver.openOutputStream(uri)?.use { out ->
                src.inputStream().use { it.copyTo(out) }
            } ?: return false
            true
        } catch (_: Exception) { false }
    }

    /**
     * The first pass reads only the bounds. The sample then doubles until both sides fit within
     * maxPx. For example, 4000×3000 with maxPx 1600 checks 2000 (too big), then 1000, so sample is
     * 4 and the result is about 1000×750.
     */
    private fun decodeSampled(f: File, maxPx: Int): Bitmap? = try {
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(f.absolutePath, opt)
        var sample = 1
        while (opt.outWidth / sample > maxPx || opt.outHeight / sample > maxPx) sample *= 2
        BitmapFactory.decodeFile(f.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample })
    } catch (_: Exception) { null }

    /**
     * Zero or unknown sizes show a dash. The thresholds are powers of 1024, so 1536 gives "1.5
     * KB". Locale.US keeps a dot as the decimal separator.
     */
    private fun fmtSize(n: Long): String = when {
        n <= 0 -> "—"
        n < 1024 -> "$n B"
        n < 1048576 -> String.format(Locale.US, "%.1f KB", n / 1024.0)
        n < 1073741824 -> String.format(Locale.US, "%.1f MB", n / 1048576.0)
        else -> String.format(Locale.US, "%.2f GB", n / 1073741824.0)
    }

    /**
     * ts is in epoch milliseconds and is formatted in the device's default time zone. Zero or
     * negative shows nothing.
     */
    private fun fmtDate(ts: Long): String = if (ts <= 0) "" else
        SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date(ts))

    companion object {
        val BG = Color.parseColor("#F2F3F6")
        val INK = Color.parseColor("#1D2129")
        val SUB = Color.parseColor("#9AA0A6")

        // 每项：id, 标题, 颜色, 图标
        val MAIN = listOf(
            arrayOf("img", "图片", "#4E9AF1", "image"),
            arrayOf("vid", "视频", "#E85D68", "play"),
            arrayOf("aud", "音频", "#3A3F4A", "music"),
            arrayOf("doc", "文档", "#F2C230", "file"),
            arrayOf("apk", "安装包", "#57B25E", "android"),
            arrayOf("zip", "压缩包", "#F0B429", "zip"),
            arrayOf("fav", "收藏", "#4E9AF1", "star"),
            arrayOf("all", "全部文件", "#2FA8A0", "folder")
        )
        val QUICK = listOf(
            arrayOf("shot", "截屏", "#4E7FE0", "crop"),
            arrayOf("app", "应用集", "#4E7FE0", "grid")
        )
        // Looks the label up across both tile lists. Unknown ids, such as "search", fall back to
        // the id itself.
        fun catLabel(id: String) = (MAIN + QUICK).find { it[0] == id }?.get(1) ?: id

        // Mime prefixes are checked before the "app:" id prefix, so the first match wins.
        fun iconForItem(it: BItem) = when {
            it.mime.startsWith("image/") -> "image"
            it.mime.startsWith("video/") -> "play"
            it.mime.startsWith("audio/") -> "music"
            it.id.startsWith("app:") -> "android"
            else -> "file"
        }
        // Non-media, non-app items get the archive colour for .zip, .rar or .7z names
        // (case-insensitive) and the document colour otherwise.
        fun colorForItem(it: BItem) = Color.parseColor(when {
            it.mime.startsWith("image/") -> "#4E9AF1"
            it.mime.startsWith("video/") -> "#E85D68"
            it.mime.startsWith("audio/") -> "#3A3F4A"
            it.id.startsWith("app:") -> "#57B25E"
            else -> if (it.name.lowercase().let { n -> n.endsWith(".zip") || n.endsWith(".rar") || n.endsWith(".7z") }) "#F0B429" else "#F2C230"
        })
    }
}
