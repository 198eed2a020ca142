/*
 * Robolectric tests that drive MainActivity's chat page to send files to OtherPhone, whose
 * receiving port sits behind a Gate relay that can slow, corrupt or drop the bytes. setUp clears
 * kept transfer prefs, registers the media stub, sets free space, empties FileXfer.list and pairs
 * the peer at the gate's port, all before launching the activity. Tests then poll the shared
 * FileXfer.list through sent, got and ended, and check chat lines, notifications, dialogs and the
 * stored bytes. Gate copies both directions on daemon threads and counts only the bytes heading to
 * the peer.
 */
package com.zalvoza.app

import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import com.zalvoza.stubs.MediaProviderStub
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileNotFoundException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs

/** Files (Z8) and the media viewer (Z9) from MainActivity. The other phone (OtherPhone) receives on its own loopback
 *  port through Session's handshake and FileXfer.onIncoming, behind a [Gate]; it sends to this phone's Link with
 *  FileXfer's own sender. Received files land in MediaProviderStub's Downloads. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ImageDecoderFdShadow::class])
class FilesTest {
    private val other = OtherPhone(P.randomHex(8), "Pear", "5550002222")
    private lateinit var gate: Gate
    private lateinit var a: MainActivity

    @Before fun setUp() {
        Loop.link()
        // Link.prefs outlives a test in this JVM: no folder choice, kept parts or history from an earlier one
        Link.prefs.edit().apply { Link.prefs.all.keys.filter { it == "recv_tree" || it.startsWith("ft_") }.forEach { remove(it) } }.commit()
        MediaProviderStub.register()
        // The block count stays at 1 shl 20 and only the free blocks vary, so 1 shl 20 free 4 KB
        // blocks (4 GB) leave room for every file here; the refusal case later drops it to 1000
        // blocks.
        free(1 shl 20)
        // FileXfer.list is reached without an instance, so it outlives a test; clearing it keeps
        // sent() and got() from matching an earlier test's entry.
        FileXfer.list.clear()
        // serveFiles() gives the peer's receiving port, and the pairing below uses gate.port, so
        // every file connection to the peer passes through the gate.
        gate = Gate(other.serveFiles())
        Link.savePair(Paired(other.id, "Pear", "android", "127.0.0.1", gate.port, other.pin, 2, emptyList()))
        a = Loop.launch()
    }

    /** the storage both phones share here, in 4 KB blocks */
    private fun free(blocks: Int) = ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, blocks, blocks)
    /**
     * The bytes are seeded by the length, so the same name and size always give the same content,
     * which the resume test relies on when it sends the file again.
     */
    private fun file(name: String, n: Int) = File(a.cacheDir, name).apply { writeBytes(ByteArray(n).also { java.util.Random(n.toLong()).nextBytes(it) }) }
    /**
     * Both phones write into the same FileXfer.list here, so one file shows up twice: send is true
     * for this phone's entry and false for the peer's.
     */
    private fun sent(name: String) = FileXfer.list.firstOrNull { it.send && it.name == name }
    private fun got(name: String) = FileXfer.list.firstOrNull { !it.send && it.name == name }
    /** [x] has reached [state], and its message, which the transfer thread writes just after the state, is there too */
    private fun ended(x: Xfer?, state: String) = x?.state == state && x.msg.isNotEmpty()
    private fun bytes(u: Uri) = a.contentResolver.openInputStream(u)!!.use { it.readBytes() }
    private fun tap(label: String, nth: Int = 0) { Loop.views(a.window.decorView, label)[nth].performClick(); Loop.idle() }
    private fun yes() { (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Loop.idle() }
    /**
     * Taken as the chat page once "聊天" has been tapped: the last child of the content root's first
     * child.
     */
    private fun chat() = (a.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).let { it.getChildAt(it.childCount - 1) as ViewGroup }
    private fun chatLines() = Loop.lines(chat())
    /**
     * Depth-first, parent before children, returning the first view that pick maps to non-null.
     */
    private fun <T : View> find(v: View, pick: (View) -> T?): T? = pick(v) ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pick) } }
    /** ChatPage's clip button (beside the input), or [button]: the document picker answers with [files] */
    private fun pick(vararg files: File, button: View? = null) {
        (button ?: (find(chat()) { it as? EditText }!!.parent as ViewGroup).getChildAt(1)).performClick(); Loop.idle()
        // The click must have started an activity for a result; this pops it, and the asserts
        // require a multi-select document open.
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        assertTrue(req.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        // The first file goes into the raw-URI clip with an empty label and the rest are added as
        // items, so at least one file is needed.
        val clip = ClipData.newRawUri("", Uri.fromFile(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(Uri.fromFile(it))) } }
        shadowOf(a).receiveResult(req.intent, android.app.Activity.RESULT_OK, Intent().apply { clipData = clip }); Loop.idle()
    }

    @Test fun z8_twoPickedFilesReachThePeerWithProgressAndDoneOnBothSides() {
        val big = file("big.bin", 6 shl 20); val small = file("notes.txt", 70_000)
        // Slow mode allows at most 32 KB per 10 ms (about 3.2 MB/s), so the 6 MB file takes around
        // two seconds and the polls can see progress in between.
        gate.slow = true
        tap("聊天"); pick(big, small)
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // generateSequence stops at the first null, so this drains the started services and
        // requires that FileService was among them.
        assertTrue(generateSequence { app.nextStartedService }.any { it.component!!.className == FileService::class.java.name })
        // The service is built here by hand so that its notifications exist to be read; it is
        // destroyed once the transfers end.
        val service = Robolectric.buildService(FileService::class.java).create()
        val nm = a.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val mine = HashSet<String>(); val theirs = HashSet<Long>(); val notes = HashSet<String>()
        // Progress is transient, so each poll adds the current chat lines, receiver counts and
        // notification texts to sets until all four entries are done with a message.
        Loop.until(30_000) {
            mine += chatLines(); got("big.bin")?.takeIf { it.state == "receiving" }?.let { theirs += it.done }
            shadowOf(nm).allNotifications.forEach { notes += it.extras.getString(Notification.EXTRA_TEXT).orEmpty() }
            listOf(sent("big.bin"), sent("notes.txt"), got("big.bin"), got("notes.txt")).all { ended(it, "done") }
        }
        service.destroy()
        // progress on both sides and in the notification, then done
        assertTrue(mine.toString(), mine.any { Regex("^big\\.bin · [1-9]\\d?% · ").containsMatchIn(it) })
        assertTrue(theirs.any { it in 1 until (6L shl 20) })
        assertTrue(notes.toString(), notes.any { it.startsWith("正在传输 ") })
        // Sizes are shown in binary units: 6 shl 20 bytes is "6.0 MB" and 70 000 / 1024 ≈ 68.4
        // shows as "68 KB".
        Loop.until { chatLines().containsAll(listOf("big.bin · 已完成 · 6.0 MB", "notes.txt · 已完成 · 68 KB")) }
        for ((f, n) in listOf(big to "big.bin", small to "notes.txt")) {
            assertTrue(sent(n)!!.msg.startsWith("已完成 · SHA-256 校验一致"))
            assertTrue(got(n)!!.msg.startsWith("已完成 · SHA-256 校验一致 · 已保存到「下载/${FileXfer.DEFAULT_DIR}」：$n"))
            // The receiving entry belongs to the other phone, so its peer is this phone.
            assertEquals(Link.id, got(n)!!.peerId)
            assertArrayEquals(f.readBytes(), bytes(got(n)!!.uri!!))
        }
    }

    @Test fun z8_cancelledAndRefusedTransfersEndInTheirErrorStates() {
        // cancel: recalling a file while it moves stops the batch
        gate.slow = true
        tap("聊天"); pick(file("big.bin", 6 shl 20), file("notes.txt", 5000))
        // Wait until the peer holds at least 1 MB, so the recall hits a transfer that is still
        // moving.
        Loop.until { (got("big.bin")?.done ?: 0) >= 1 shl 20 }
        Loop.views(chat(), "撤回")[0].performClick(); Loop.idle()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.endsWith("这个文件还在传输中，撤回会中止本批其余尚未完成的文件。"))
        yes()
        // The recall cancels the unsent notes.txt on this side, while the receiver's big.bin fails
        // with the part it kept.
        Loop.until(15_000) { ended(sent("notes.txt"), "cancelled") && ended(got("big.bin"), "failed") }
        // The recalled file's sending entry is gone, and notes.txt never reached the peer.
        assertNull(sent("big.bin"))
        assertNull(got("notes.txt"))
        assertTrue(got("big.bin")!!.msg, got("big.bin")!!.msg.startsWith("连接中断（对方取消，或网络断开）；已保留 "))
        Loop.until { chatLines().contains("notes.txt · 已取消") }
        tap("删除")
        assertNull(sent("notes.txt"))

        // the folder setting, then a peer without room refuses a file shared into the app
        tap("选择文件夹")
        // Shown below as "内部存储/Movies/共享", and its read permission has to be persisted.
        val tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Movies/共享")
        shadowOf(a).nextStartedActivityForResult.let { assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, it.intent.action); shadowOf(a).receiveResult(it.intent, android.app.Activity.RESULT_OK, Intent().setData(tree)) }
        Loop.idle()
        assertTrue(Loop.lines(a).contains("接收文件保存到：内部存储/Movies/共享 · 选择文件夹"))
        assertEquals(tree, a.contentResolver.persistedUriPermissions.single().uri)
        free(1000)
        val share = Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(file("shared.pdf", 9000))))
        // A second activity opened with a share intent shows a chooser; its first item sends the
        // shared file.
        Robolectric.buildActivity(MainActivity::class.java, share).setup(); Loop.idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); Loop.idle()
        Loop.until { ended(sent("shared.pdf"), "failed") && ended(got("shared.pdf"), "failed") }
        assertTrue(sent("shared.pdf")!!.shared)
        assertTrue(sent("shared.pdf")!!.msg.startsWith("手机存储空间不足（还需要 9 KB"))
        // The receiver's refusal reason is shown unchanged on both sides.
        assertEquals(sent("shared.pdf")!!.msg, got("shared.pdf")!!.msg)
    }

    @Test fun anInterruptedFileResumesFromThePartTheReceiverKept() {
        val f = file("movie.bin", 3 shl 20)
        gate.slow = true
        tap("聊天"); pick(f)
        Loop.until { (got("movie.bin")?.done ?: 0) >= 1 shl 20 }
        // Closes both sockets of every relayed connection, which drops the transfer on both phones
        // mid-file.
        gate.cut()
        Loop.until { ended(sent("movie.bin"), "failed") && ended(got("movie.bin"), "failed") }
        assertEquals("连接中断（对方取消，或网络断开）", sent("movie.bin")!!.msg)
        // The byte count the receiver ended with is what it kept for resuming.
        val kept = got("movie.bin")!!.done
        assertTrue(got("movie.bin")!!.msg.endsWith("已保留 ${FileXfer.human(kept)}，重新发送同一个文件会自动续传"))
        // sent again from the peer's card: only the rest goes over the line
        gate.slow = false; gate.carried.clear()
        // This time the file is sent from the "发文件" button on the peer's home-screen card, not
        // from the chat.
        pick(f, button = Loop.views(a.window.decorView, "发文件").single())
        Loop.until { sent("movie.bin")?.state == "done" && got("movie.bin")?.state == "done" }
        val line = gate.carried.maxOf { it.get() }
        // Only the missing bytes plus at most 4 KB of overhead may cross: with kept = 1.5 MB of 3
        // MB, the busiest new connection must carry 1.5 MB to 1.5 MB + 4096.
        assertTrue("$line for ${f.length() - kept}", line - (f.length() - kept) in 0..4096)
        assertArrayEquals(f.readBytes(), bytes(got("movie.bin")!!.uri!!))
    }

    @Test fun aDamagedFileFailsTheReceiversCheckAndTheSenderShowsItsReason() {
        // Inverts the byte at offset 20 000 of each connection towards the peer, well inside the
        // 64 000-byte file's stream.
        gate.flip = 20_000
        tap("聊天"); pick(file("data.bin", 64_000))
        Loop.until { ended(sent("data.bin"), "failed") && ended(got("data.bin"), "failed") }
        val why = "SHA-256 校验不一致，文件可能在传输中损坏，已丢弃，请重新发送"
        assertEquals(why, got("data.bin")!!.msg)
        assertEquals(why, sent("data.bin")!!.msg)
        // After a checksum failure no ft_part_ key is left, so a later send cannot resume from the
        // damaged data.
        assertTrue(Link.prefs.all.keys.none { it.startsWith("ft_part_") })
        Loop.until { chatLines().contains("data.bin · 失败：$why") }
        tap("删除")
        assertTrue(chatLines().none { it.startsWith("data.bin") })
    }

    @Test fun recallingASentFileDeletesItOnThePeer() {
        other.hub.ensure(Link.id)
        // The chat link between the two hubs is up before the file is sent.
        Loop.until { ChatNet.hub.isConnected(other.id) && other.hub.isConnected(Link.id) }
        tap("聊天"); pick(file("a.bin", 50_000))
        Loop.until { sent("a.bin")?.state == "done" && got("a.bin")?.state == "done" }
        // a text after the file leaves the file on the timeline
        other.hub.sendText(Link.id, "收到")
        Loop.until { chatLines().contains("收到") }
        assertTrue(chatLines().any { it.startsWith("a.bin") })
        val there = got("a.bin")!!.uri!!
        tap("撤回"); yes()
        // The recall empties the list on both sides.
        Loop.until { FileXfer.list.isEmpty() }
        assertTrue(chatLines().none { it.startsWith("a.bin") })
        // The peer's saved copy is deleted, so opening its URI fails.
        assertTrue(runCatching { bytes(there) }.exceptionOrNull() is FileNotFoundException)
    }

    @Test fun z9_aReceivedImageOpensInTheMediaViewer() {
        // A 64×48 PNG, so its thumbnail can be found by the bitmap width of 64.
        val png = File(a.cacheDir, "sunset.png").apply { ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", this) }
        other.sendFiles(Uri.fromFile(png))
        Loop.until { got("sunset.png")?.state == "done" }
        assertEquals(other.id, got("sunset.png")!!.peerId)
        tap("聊天")
        var thumb: ImageView? = null
        // The thumbnail may be decoded later, so keep searching the chat until an ImageView holds
        // a 64-pixel-wide bitmap.
        Loop.until { thumb = find(chat()) { v -> (v as? ImageView)?.takeIf { ((it.drawable as? BitmapDrawable)?.bitmap?.width) == 64 } }; thumb != null }
        (thumb!!.parent as View).performClick(); Loop.idle()
        // The viewer is the latest dialog shown after tapping the thumbnail's parent.
        val viewer = ShadowDialog.getLatestDialog().window!!.decorView
        Loop.until { Loop.lines(viewer).any { it.startsWith("原始图片 · 64×48 像素 · ") } }
        assertTrue(Loop.lines(viewer).contains("✕ 关闭 · sunset.png · 其他应用打开"))
        assertTrue(find(viewer) { it as? ZoomImageView } != null)
    }
}

/** A loopback line in front of the other phone's port. Towards the other phone it can go slowly ([slow], 32 KB each
 *  10 ms), invert byte [flip] of each connection (a damaged line) or drop ([cut]); [carried] counts each
 *  connection's bytes towards the other phone. */
class Gate(to: Int) {
    /**
     * Receive buffer set before bind; port 0 lets the system pick a free loopback port.
     */
    private val ss = ServerSocket().apply { receiveBufferSize = 65536; bind(InetSocketAddress(InetAddress.getLoopbackAddress(), 0)) }
    val port = ss.localPort
    @Volatile var slow = false
    /**
     * -1 turns flipping off: flip - n is then always negative, so no offset is in range.
     */
    @Volatile var flip = -1L
    /**
     * One counter per accepted connection, in the order they were accepted.
     */
    val carried = CopyOnWriteArrayList<AtomicLong>()
    /**
     * Both sockets of each pair, so that cut() can drop every connection at once.
     */
    private val open = CopyOnWriteArrayList<Socket>()

    init {
        thread(isDaemon = true) {
            while (true) {
                // Each accepted connection gets its own fresh socket to the peer's port; the loop
                // keeps accepting after cut(), so later sends still get through.
                val s = ss.accept(); val t = Socket(InetAddress.getLoopbackAddress(), to)
                open += listOf(s, t)
                val n = AtomicLong().also { carried += it }
                // Only the direction towards the peer gets a counter, so only it is slowed,
                // damaged and counted.
                thread(isDaemon = true) { pump(s, t, n) }
                thread(isDaemon = true) { pump(t, s, null) }
            }
        }
    }

    fun cut() = open.forEach { it.close() }

    private fun pump(from: Socket, to: Socket, n: AtomicLong?) {
        val buf = ByteArray(65536)
        try {
            while (true) {
                // In slow mode each read towards the peer takes at most 32 KB; otherwise up to the
                // full 64 KB buffer.
                val r = from.getInputStream().read(buf, 0, if (n != null && slow) 32768 else buf.size)
                if (r < 0) break
                if (n != null) {
                    // Offset of the target byte within this read: with flip 20 000, n 16 384 and r
                    // 8192, at is 3616 and that byte is inverted; afterwards at is negative and
                    // nothing more changes.
                    val at = flip - n.get()
                    // XOR with 0xff inverts all eight bits of the byte.
                    if (at in 0 until r) buf[at.toInt()] = (buf[at.toInt()].toInt() xor 0xff).toByte()
                    n.addAndGet(r.toLong())
                    if (slow) Thread.sleep(10)
                }
                to.getOutputStream().write(buf, 0, r)
            }
        } catch (_: Exception) {}
        // Closing both ends makes the opposite pump's read fail too, so the pair of threads ends
        // together.
        from.close(); to.close()
    }
}
