package com.zalvoza.app

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.drawable.BitmapDrawable
import android.widget.EditText
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The home screen of MainActivity (Z0 start, Z1 my link and QR, Z3 discovery, Z4 managing pairs and my name). */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private fun pair(id: String, name: String, pin: String) =
        Link.savePair(Paired(id, name, "android", "127.0.0.1", 47800, pin, 2, emptyList()))

    /**
     * Only the device rows end in " · 在线" (online) or " · 离线" (offline), so other screen text
     * drops out.
     */
    private fun rows(a: MainActivity) = Loop.lines(a).filter { it.endsWith(" · 在线") || it.endsWith(" · 离线") }

    @Before fun setUp() = Loop.link()

    /**
     * Only Carol has a Link.peers entry, seen at the current time, so she is listed first; the
     * offline Alice and Bob follow by name.
     */
    @Test fun z0_startListsPairedDevicesOnlineFirstThenByNameWithMyLinkAndQr() {
        pair("dev-carol", "Carol", "1111111111"); pair("dev-alice", "Alice", "2222222222"); pair("dev-bob", "Bob", "3333333333")
        Link.peers["dev-carol"] = Peer("dev-carol", "Carol", "android", "127.0.0.1", 47800, System.currentTimeMillis())
        val a = Loop.launch()
        assertEquals(listOf("Carol · 在线", "Alice · 离线", "Bob · 离线"), rows(a))
        assertTrue(Loop.lines(a).contains(Link.pairText()))
        // The launched activity registers itself as Link's listener.
        assertTrue(Link.listener === a)
        Loop.views(a.window.decorView, "工具").single().performClick()
        assertEquals(ToolsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        Loop.views(a.window.decorView, "浏览器").single().performClick()
        assertEquals(com.zalvoza.app.browser.BrowserActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun z1_qrCodeCarriesMyPairingLink() {
        val a = Loop.launch()
        val text = Link.pairText()
        // The link carries the version, this phone's id and PIN, and ends with the port 47800.
        assertTrue(text, text.startsWith("zalvoza://pair?v=2&id=" + Link.id) && text.contains(Link.pin) && text.endsWith("&port=47800"))
        // Exactly one visible ImageView may hold a BitmapDrawable, and that one is taken as the QR
        // code.
        val qr = ((images(a.window.decorView).single { it.drawable is BitmapDrawable }.drawable) as BitmapDrawable).bitmap
        val px = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // PURE_BARCODE tells the reader the bitmap is just the code, with no search needed for it
        // in a larger picture.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px))),
            mapOf(DecodeHintType.PURE_BARCODE to true))
        assertEquals(text, read.text)
    }

    @Test fun z3_beaconOverLoopbackMarksAPairedDeviceOnlineUntilItsBeaconsStop() {
        pair("dev-dave", "Dave", "4444444444")
        val a = Loop.launch()
        assertEquals(listOf("Dave · 离线"), rows(a))
        // A beacon is sent on every poll until Dave's row turns online.
        Loop.until { Loop.beacon("dev-dave", "Dave"); rows(a) == listOf("Dave · 在线") }
        assertEquals("127.0.0.1", Link.peers.getValue("dev-dave").ip)
        // its beacons stop: past the 8000 ms window it is offline again
        val t0 = System.currentTimeMillis()
        Loop.until(15000) { rows(a) == listOf("Dave · 离线") }
        // t0 is taken after the last beacon, so going offline must take over 6 s, leaving slack
        // under the 8000 ms window.
        assertTrue(System.currentTimeMillis() - t0 > 6000)
        // this phone's own beacons go to the beacon setting's address (another loopback address here)
        DatagramSocket(null).use { s ->
            s.reuseAddress = true; s.soTimeout = 4000; s.bind(InetSocketAddress("127.0.0.2", 47801))
            // The socket is bound before the setting changes, so the first beacon sent to the new
            // address is not missed.
            Link.prefs.edit().putString("beacon_target", "127.0.0.2").commit()
            try {
                // With soTimeout 4000 this throws if no beacon arrives within 4 s.
                val p = DatagramPacket(ByteArray(1024), 1024).also { s.receive(it) }
                assertEquals(Link.id, JSONObject(String(p.data, 0, p.length)).getString("id"))
            } finally { Loop.link(fresh = false) }
        }
    }

    @Test fun z4_renameForgetNewPinAndMyName() {
        pair("dev-erin", "Erin", "5555555555")
        val a = Loop.launch()
        fun tap(label: String, nth: Int = 0) { Loop.views(a.window.decorView, label)[nth].performClick(); Loop.idle() }
        fun answer(text: String? = null) {
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            if (text != null) (shadowOf(d).view as EditText).setText(text)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Loop.idle()
        }
        // Index 1 is the paired device's rename, index 0 is my own name; the spaces around the new
        // name are trimmed.
        tap("改名", 1); answer("  Erin's tablet  ")
        assertEquals("Erin's tablet", Link.pairs().single().name)
        assertEquals(listOf("Erin's tablet · 离线"), rows(a))

        tap("改名", 0); answer("我的手机")
        assertEquals("我的手机", Link.name)
        assertEquals("我的手机", Link.prefs.getString("name", null))

        val oldPin = Link.pin
        // With no text given, answer() only confirms the dialog.
        tap("换新 PIN"); answer()
        assertNotEquals(oldPin, Link.pin)
        assertEquals(Link.pin, Link.prefs.getString("pin", null))
        assertTrue(Loop.lines(a).contains(Link.pairText()))

        tap("忘记"); answer()
        assertTrue(Link.pairs().isEmpty())
        assertTrue(Loop.lines(a).contains("还没有配对的设备"))
    }

    /**
     * Invisible subtrees are skipped, so hidden images do not count.
     */
    private fun images(v: android.view.View): List<ImageView> = if (v.visibility != android.view.View.VISIBLE) emptyList() else if (v is ImageView) listOf(v) else
        if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { images(v.getChildAt(it)) } else emptyList()
}
