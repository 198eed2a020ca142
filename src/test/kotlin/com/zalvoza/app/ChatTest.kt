/*
 * Each test starts MainActivity with a record of the other phone that points at a port with no
 * listener, so a connection exists only once the other phone dials in. The tests press the real
 * views by their visible labels and use Loop.until to wait for state on either phone. They then
 * read the outcome back from both hubs and from the screen. Dialogs are answered through their
 * positive button, optionally after typing into their EditText.
 */
package com.zalvoza.app

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import javax.imageio.ImageIO
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Chat from MainActivity with a paired peer on loopback (Z5), profile sync (Z6), clipboard sync (Z7). */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var other: OtherPhone
    private lateinit var a: MainActivity

    @Before fun setUp() {
        Loop.link()
        // Robolectric drops the clipboard's listeners after each test: a fresh ChatNet registers its own again
        ChatNet::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        ChatNet.start()
        other = OtherPhone(P.randomHex(8), "Pear", "5550001111")
        // the record's port has nothing listening: this phone's own dial fails, the other phone dials in
        val dead = ServerSocket(0).use { it.localPort }
        Link.savePair(Paired(other.id, "Pear", "android", "127.0.0.1", dead, other.pin, 2, emptyList()))
        a = Loop.launch()
    }

    private fun connect() {
        other.hub.ensure(Link.id)
        // Waits until both hubs report the link, not just one of them.
        Loop.until { ChatNet.hub.isConnected(other.id) && other.hub.isConnected(Link.id) }
    }
    private fun tap(label: String, nth: Int = 0) { Loop.views(a.window.decorView, label)[nth].performClick(); Loop.idle() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    /**
     * With text, the dialog's view is cast to EditText and filled before the positive button is
     * pressed; without text the dialog is only confirmed.
     */
    private fun answer(text: String? = null) {
        val d = dialog()
        if (text != null) (shadowOf(d).view as EditText).setText(text)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Loop.idle()
    }
    /**
     * The chat screen is the last child of the content view's first child, so this returns
     * whatever screen was added last; once the chat is closed, its lines come back empty, which
     * the back-press checks rely on.
     */
    private fun chat() = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
    /**
     * Depth-first search for the first EditText with a matching hint; an EditText with another
     * hint yields null and the search moves on to its siblings.
     */
    private fun find(v: android.view.View, hint: String): EditText? = when (v) {
        is EditText -> v.takeIf { it.hint == hint }
        is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), hint) }
        else -> null
    }

    @Test fun z5_chatOpensTextsGoBothWaysRecallClearSafetyCodeAndUnread() {
        connect()
        tap("聊天")
        val lines = { Loop.lines(chat()) }
        assertTrue(lines().contains("Pear · 🔒 端到端加密已连接 · 点此核对安全码"))

        val input = find(chat(), "发消息…")!!
        input.setText("你好，梨")
        (input.parent.parent as ViewGroup).let { it.getChildAt(it.childCount - 1) }.performClick()
        Loop.until { other.hub.messages(Link.id).any { it.x == "你好，梨" } }
        // single() also asserts that this is the only message on this side so far.
        Loop.until { ChatNet.hub.messages(other.id).single().st == "sent" }
        other.hub.sendText(Link.id, "收到啦")
        Loop.until { lines().contains("收到啦") }
        // Unread stays at 0 because this peer's chat is open when the reply arrives.
        assertEquals(0, ChatNet.hub.unread(other.id))

        // the safety code: same on both sides
        Loop.views(chat(), "🔒 端到端加密已连接 · 点此核对安全码").single().performClick(); Loop.idle()
        val sas = other.hub.sas(Link.id)
        // The dialog message must start with the other phone's code followed by a newline, which
        // proves both phones show the same code.
        assertTrue(sas.isNotEmpty() && shadowOf(dialog()).message.startsWith(sas + "\n"))
        dialog().dismiss()

        // recall my message: gone on both sides
        Loop.views(chat(), "撤回").single().performClick(); Loop.idle(); answer()
        // pendingRecalls dropping to 0 shows that the other side confirmed the recall, not only
        // that the message vanished there.
        Loop.until { other.hub.messages(Link.id).none { it.x == "你好，梨" } && ChatNet.hub.pendingRecalls(other.id) == 0 }
        assertFalse(lines().contains("你好，梨"))

        // clear from the menu
        val bar = Loop.views(chat(), "Pear").single().parent.parent as ViewGroup
        // The menu button is the last child of the header row. Item 1 of its list is clear, which
        // answer then confirms.
        bar.getChildAt(bar.childCount - 1).performClick(); Loop.idle()
        shadowOf(dialog()).clickOnItem(1); Loop.idle(); answer()
        assertFalse(lines().contains("收到啦"))
        assertTrue(ChatNet.hub.messages(other.id).isEmpty())

        // back closes the chat; a message then counts as unread on the home card until the chat opens again
        a.onBackPressed(); Loop.idle()
        assertTrue(Loop.lines(chat()).isEmpty())
        other.hub.sendText(Link.id, "在吗")
        // Loop.lines(a) reads the home screen, where the peer's card line starts with the name and
        // the unread count.
        Loop.until { Loop.lines(a).any { it.startsWith("Pear · 1 条未读") } }
        tap("聊天")
        assertTrue(lines().contains("在吗"))
        assertEquals(0, ChatNet.hub.unread(other.id))
    }

    @Test fun z6_nameBioAndAvatarAreAnnouncedBothWays() {
        fun png(seed: Int) = ByteArrayOutputStream().also { o ->
            val r = java.util.Random(seed.toLong())
            // Fills 120x120 pixels from a Random with a fixed seed, so each seed gives the same
            // image every run and different seeds give different images.
            ImageIO.write(BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB).apply { for (i in 0 until 120 * 120) setRGB(i % 120, i / 120, r.nextInt()) }, "png", o)
        }.toByteArray()
        val theirs = png(1)
        other.bio = "我是梨"; other.avatar = theirs
        connect()
        // theirs arrive with the handshake, the avatar in several chunks, checked by its hash
        Loop.until { Bio.peer(other.id) == "我是梨" && Avatar.peerHash(Link.app, other.id) == OtherPhone.sha32(theirs) }
        tap("聊天")
        assertTrue(Loop.lines(chat()).contains("我是梨"))
        a.onBackPressed(); Loop.idle()

        // mine, set on the home screen
        tap("改名", 0); answer("小明")
        Loop.until { other.gotName == "小明" }
        tap("编辑"); answer("周末有空")
        Loop.until { other.gotBio == "周末有空" }
        val mine = png(2)
        val f = File(a.cacheDir, "me.png").apply { writeBytes(mine) }
        tap("选择图片")
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The chosen file returns as a file Uri in a RESULT_OK intent, handed to the activity's
        // pending request.
        shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        // gotAvatar pairs a hash with the received bytes. The bytes must arrive intact, the hash
        // must equal sha32 of them, and this phone must hold the same bytes as its own avatar.
        Loop.until { other.gotAvatar?.second?.contentEquals(mine) == true }
        assertEquals(OtherPhone.sha32(mine), other.gotAvatar!!.first)
        assertArrayEquals(mine, Avatar.mine(Link.app)!!.second)
    }

    @Test fun z7_clipboardChangesReachTheOtherPhoneWhileTheSwitchIsOn() {
        connect()
        val cm = Link.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val sw = Loop.views(a.window.decorView, "剪贴板同步").single() as Switch
        // Clipboard sync starts switched on before the test touches it.
        assertTrue(sw.isChecked)
        cm.setPrimaryClip(ClipData.newPlainText("t", "共享一段字")); Loop.idle()
        Loop.until { other.clips.contains("共享一段字") }
        other.hub.sendClip("从梨来的")
        Loop.until { cm.primaryClip?.getItemAt(0)?.text == "从梨来的" }

        sw.performClick(); Loop.idle()
        assertFalse(Link.prefs.getBoolean("clip_sync", true))
        // This clip is set while the switch is off. 第二段 arrives after sync is turned back on and
        // this clip never does, so nothing set during the off period is sent later.
        cm.setPrimaryClip(ClipData.newPlainText("t", "不该发")); Loop.idle()
        sw.performClick(); Loop.idle()
        cm.setPrimaryClip(ClipData.newPlainText("t", "第二段")); Loop.idle()
        Loop.until { other.clips.contains("第二段") }
        assertFalse(other.clips.contains("不该发"))
    }
}
