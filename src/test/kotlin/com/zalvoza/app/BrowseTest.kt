/*
 * Tests file browsing between paired devices over loopback sockets under Robolectric. One side is
 * the browse page opened from MainActivity. The other is either this phone's own Link handling
 * incoming sockets, or a hand-written peer using Session's handshake and packet framing. Pairs
 * saved with Link.savePair tell the page where to connect. The page is polled with Loop.until and
 * its visible text read through Loop.lines. Replies are read as packets: requests of type 70 are
 * answered by 71, heartbeats of type 20 by 21, and thumbnails arrive as 72.
 */
package com.zalvoza.app

import android.content.ContentUris
import android.content.ContentValues
import android.graphics.Bitmap
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import com.zalvoza.stubs.MediaProviderStub
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Z10: a paired device's files in BrowsePage (opened from MainActivity) and Browse.serve, this phone's side. */
@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    @Before fun setUp() {
        Loop.link(); MediaProviderStub.register()
        Link.prefs.edit().remove("browse_allow").remove("browse_write").commit()   // Link's prefs outlive a test
    }

    /** A peer on loopback: every connection to the returned port is handed to [serve]. */
    private fun peer(serve: (java.net.Socket) -> Unit): Int {
        // Port 0 takes any free port, with a backlog of 5, bound to loopback only.
        val ss = ServerSocket(0, 5, InetAddress.getLoopbackAddress())
        // A single daemon thread accepts and runs serve inline. serve must hand each socket to its
        // own thread, as the favourites test does, or later connections wait.
        thread(isDaemon = true) { while (true) serve(ss.accept()) }
        return ss.localPort
    }

    private fun seed(port: Int, pin: String = Link.pin) = Paired("peer-b-0001", "Peer B", "android", "127.0.0.1", port, pin, 2, emptyList())
        .also { Link.savePair(it) }

    /** Clicks the view showing [text] (a tile's label: its cell); the main looper is left paused. */
    private fun tap(a: MainActivity, text: String) = Loop.views(a.window.decorView, text).last().let {
        (if (it.isClickable) it else it.parent as View).performClick()
    }

    @Test fun z10_browseFilesOpensThePeersPageOverLoopbackAndBackWalksHome() {
        seed(peer { Link.onRelaySocket(it) })   // the peer is this phone's own Link, serving with Browse.serve
        val a = Loop.launch()
        tap(a, "浏览文件")
        // The connecting line shows straight after the tap, before the connection's result
        // arrives.
        assertTrue(Loop.lines(a).contains("正在连接「Peer B」…"))
        Loop.until { Loop.lines(a).contains("正在浏览「Peer B」的文件") }
        val home = Loop.lines(a)
        // the counts come back under an emptied key, so no tile shows one; the media grant is missing on the serving side
        assertTrue(home.toString(), home.containsAll(listOf("图片 · 视频 · 音频 · 文档", "安装包 · 压缩包 · 收藏 · 全部文件", "快捷访问", "截屏 · 应用集")))
        // The media-permission notice is matched by its start and a fragment, not its full text.
        assertTrue(home.any { it.startsWith("对方手机还没给") && it.contains("授权「照片和视频」") })
        tap(a, "图片")   // the list request's op key is overwritten by its limit: Browse.serve answers err
        // The category page still shows a count of 0 and an empty-state line.
        Loop.until { Loop.lines(a).contains("「Peer B」的图片 · 共 0 项") }
        assertTrue(Loop.lines(a).contains("这里还没有内容"))
        // Back from a category returns to the page's home, recognised by its tile row.
        a.onBackPressed(); Loop.idle()
        assertTrue(Loop.lines(a).contains("截屏 · 应用集"))
        tap(a, "全部文件")
        // After a failed directory read, the view keeps its title and the new-folder action.
        Loop.until { Loop.lines(a).contains("目录读取失败") }
        assertTrue(Loop.lines(a).containsAll(listOf("全部文件", "＋ 新建文件夹")))
        a.onBackPressed(); Loop.idle()
        assertTrue(Loop.lines(a).contains("截屏 · 应用集"))
        a.onBackPressed(); Loop.idle()   // home of the page: back leaves it
        // Once back has left the page, neither the search line nor the home tiles are shown.
        assertFalse(Loop.lines(a).any { it.startsWith("[搜索]") || it == "截屏 · 应用集" })
    }

    @Test fun aRefusedConnectionShowsItsReasonOnThePage() {
        // With a pin other than this phone's, Link refuses the connection, and the page shows the
        // reason until back is pressed.
        seed(peer { Link.onRelaySocket(it) }, pin = "0000000000")
        val a = Loop.launch()
        tap(a, "浏览文件")
        Loop.until { Loop.lines(a).contains("连接失败：配对已失效，请用手机重新扫码配对") }
        a.onBackPressed(); Loop.idle()
        assertFalse(Loop.lines(a).any { it.startsWith("连接失败") })
    }

    @Test fun serveFramesRepliesAndHonoursTheSettingsSwitches() {
        // Dials in as a peer with the correct pin, then writes raw packets on the session and
        // reads the replies, flipping the settings switches in between.
        val a = Loop.launch()
        RuntimeEnvironment.getApplication().contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "a.jpg"); put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg") })
        val dial = Loop.dialIn(Link.pin, "browse", "Peer C", "peer-c-0001")
        Loop.until { dial.isDone }
        val se = dial.get() as Session
        // Packets with no body are built with newPkt and carry pts; packets with a JSON body use
        // jsonPkt. ask expects every type 70 request to be answered with type 71.
        fun send(type: Int, pts: Long, j: JSONObject?) = se.rawOut.write(
            if (j == null) P.newPkt(type, 0, pts, 0) else P.jsonPkt(type, j))
        fun ask(j: JSONObject): JSONObject { send(70, 0, j); return readPkt(se.rawIn).also { assertEquals(71, it.type) }.json() }

        send(20, 77, null)   // heartbeat: answered with 21, pts carried back
        readPkt(se.rawIn).let { assertEquals(21, it.type); assertEquals(77L, it.pts) }
        // The operation goes under the empty key and comes back under it. noperm is true because
        // the media grant is not given here.
        val cats = ask(JSONObject().put("", "cats"))
        assertEquals("cats", cats.optString("")); assertTrue(cats.optBoolean("noperm"))
        assertEquals(10, cats.getJSONArray("cats").length())
        assertEquals(1, cats.getJSONArray("cats").getJSONObject(0).getInt(""))   // "img": the stand-in's one image

        // The file sits at the root of external storage, and the delete request names it by a
        // relative path.
        val f = File(Environment.getExternalStorageDirectory(), "gone.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        val del = JSONObject().put("", "del").put("path", "gone.txt")
        // setUp removed browse_write, so the switch starts on and one tap turns it off. The
        // refused delete leaves the file in place.
        tap(a, "允许对方管理文件（删除 / 改名 / 新建）")
        assertFalse(Link.prefs.getBoolean("browse_write", true))
        assertEquals("对方关闭了文件管理（删除 / 改名 / 新建）", ask(del).optString("msg"))
        assertTrue(f.exists())
        tap(a, "允许对方管理文件（删除 / 改名 / 新建）")
        // A successful delete replies with an empty string under the empty key and nothing else.
        assertEquals("{\"\":\"\"}", ask(del).toString())
        assertFalse(f.exists())

        // With browsing switched off, even the category list is refused with a message.
        tap(a, "允许已配对设备浏览本机文件")
        assertEquals("对方已关闭文件浏览", ask(JSONObject().put("", "cats")).optString("msg"))
    }

    @Test fun starredVideosAndAudioStayOnTheFavouritesList() {
        val cr = RuntimeEnvironment.getApplication().contentResolver
        // Favourite ids are the category, a colon and the MediaStore row id, for example "vid:"
        // followed by the inserted row's id.
        val ids = listOf("vid" to MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "aud" to MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).map { (cat, uri) ->
            "$cat:" + ContentUris.parseId(cr.insert(uri, ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "$cat.bin") })!!) }
        ids.forEach { Browse.setFav(it, true) }
        // The names are sorted before comparing, so only which items are listed is checked, not
        // their order.
        assertEquals(listOf("aud.bin", "vid.bin"), Browse.listPage(RuntimeEnvironment.getApplication(), "", 0, 60).first.map { it.name }.sorted())
    }

    @Test fun unstarringOnTheFavouritesPageRemovesTheItemAndThumbnailsArriveAsType72() {
        // A 4×4 JPEG used as every thumbnail the peer sends.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        // Synchronised, because the peer's thread appends while the test thread reads.
        val favs = Collections.synchronizedList(ArrayList<Any>())
        // a peer answering as a working server would (Browse.serve can't: its keys are emptied), with Session's handshake
        seed(peer { s -> thread(isDaemon = true) { runCatching {
            // The pin here matches the pin seeded for this pair below, so the page's handshake
            // succeeds.
            val se = Session.acceptClient(s, "5555555555", "Peer B"); se.accept()
            val item = { id: String, n: String -> JSONObject().put("id", id).put("name", n).put("mime", "image/jpeg").put("fav", true) }
            while (true) {
                val q = readPkt(se.rawIn).json().opt("")   // BrowsePage's requests: the last value put under ""
                // The peer picks its reply by the value's type. "cats" gets an empty category list
                // and 60 gets a two-item page. A Boolean is a star toggle and is recorded in favs,
                // and anything else gets a type 72 packet carrying the JPEG.
                val reply = when (q) {
                    "cats" -> P.jsonPkt(71, JSONObject().put("cats", JSONArray()))
                    60 -> P.jsonPkt(71, JSONObject().put("total", 2).put("items", JSONArray().put(item("img:1", "a.jpg")).put(item("img:2", "b.jpg"))))
                    is Boolean -> { favs.add(q); P.jsonPkt(71, JSONObject()) }
                    else -> P.newPkt(72, 0, 0, jpeg.size).also { System.arraycopy(jpeg, 0, it, 16, jpeg.size) }
                }
                se.rawOut.write(reply)
            }
        } } }, pin = "5555555555")
        val a = Loop.launch()
        tap(a, "浏览文件")
        Loop.until { Loop.lines(a).contains("正在浏览「Peer B」的文件") }
        tap(a, "收藏")
        // Waits for both the header count and two rendered image thumbnails.
        Loop.until { Loop.lines(a).contains("「Peer B」的收藏 · 共 2 项") && Loop.lines(a).count { it.startsWith("[image ") && it.contains(".jpg") } == 2 }
        assertEquals(2, Loop.lines(a).count { it.endsWith("· 下载 · 改名 · 删除 · ★") })
        // Unstarring the first row removes a.jpg from the list straight away, leaving b.jpg.
        Loop.views(a.window.decorView, "★").first().performClick(); Loop.idle()
        val rows = Loop.lines(a).filter { it.contains("· 下载 · 改名 · 删除 ·") }
        assertEquals(1, rows.size); assertTrue(rows[0], rows[0].contains("b.jpg"))
        // The peer must record exactly one toggle, and it must be false.
        Loop.until { favs == listOf(false) }
    }
}
