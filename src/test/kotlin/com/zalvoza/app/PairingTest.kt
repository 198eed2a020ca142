/*
 * Dials this phone's Link over loopback as a second device and checks what each side learns and
 * stores. Each dial returns a future that completes with either a Session or an IOException
 * carrying the refusal text. A push request made before launch is announced as a notification and
 * answered later through a dialog.
 */
package com.zalvoza.app

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Incoming sessions on this phone's Link from a second device on loopback: pairing (Z2), the handshake's refusals,
 *  and a screen request parked while no listener is set (Z17). */
@RunWith(RobolectricTestRunner::class)
class PairingTest {
    @Before fun setUp() = Loop.link()

    /**
     * The dialer's session reports Link's id, name and version 2. The stored Paired record carries
     * the dialer's id and name, the loopback address, port 47800, Link's PIN and version 2.
     */
    @Test fun z2_incomingPairingIsStoredAndListed() {
        val a = Loop.launch()
        val dial = Loop.dialIn(Link.pin, "pair", "Peer B", "peer-b-0001")
        // what the dialer learns is what Link.pairWith stores on its side
        val se = Loop.run { var r: Any? = null; until { dial.isDone.also { if (it) r = dial.get() } }; r as Session }
        assertEquals(Link.id, se.peerId); assertEquals(Link.name, se.peerName); assertEquals(2, se.peerVer)
        Loop.until { Link.pairs().isNotEmpty() && Loop.lines(a).any { it.startsWith("Peer B") } }
        val p = Link.pairs().single()
        assertEquals(Paired("peer-b-0001", "Peer B", "android", "127.0.0.1", 47800, Link.pin, 2, emptyList()), p)
        assertTrue(Loop.lines(a).contains("已与「Peer B」配对成功"))
    }

    /**
     * The future holds the exception as its value rather than throwing it from get.
     */
    private fun refusal(pin: String, id: String): String {
        val dial = Loop.dialIn(pin, "pair", "Mallory", id)
        Loop.until { dial.isDone }
        return (dial.get() as IOException).message!!
    }

    /**
     * A wrong PIN, and a correct PIN with the short id "abc", fail with different messages, and
     * neither leaves a pair behind.
     */
    @Test fun aWrongPinOrAnIncompletePairHelloIsRefusedAndNothingStored() {
        assertEquals("配对已失效，请用手机重新扫码配对", refusal("0000000000", "peer-m-0001"))
        assertEquals("配对信息不完整，请重新扫码", refusal(Link.pin, "abc"))
        assertTrue(Link.pairs().isEmpty())
    }

    /**
     * The acceptor listens on an ephemeral loopback port and closes it after one accept. When
     * signWith is set, the acceptor proves a PIN other than the one the dialer used, so connect
     * must throw instead of returning a session.
     */
    @Test fun theDialerAcceptsOnlyAnAcceptorThatProvesThePin() {
        fun handshake(signWith: String?): Any {
            val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            thread(isDaemon = true) {
                val se = Session.acceptClient(ss.use { it.accept() }, "9876543210", "Acceptor")
                if (signWith != null) se.authPin = signWith
                se.accept()
            }
            return try { Session.connect("127.0.0.1", ss.localPort, "9876543210", "chat", "Dialer") } catch (e: IOException) { e }
        }
        val ok = handshake(null) as Session
        assertEquals("Acceptor", ok.peerName); assertEquals(2, ok.peerVer)
        assertEquals("对方未通过身份校验，已断开（可能不是你要连接的设备）", (handshake("1111111111") as IOException).message)
    }

    /**
     * The push dial stays pending while only a notification announces it. After launch, the dialog
     * with the same title is refused, the dial completes with the refusal, and the notification is
     * gone.
     */
    @Test fun z17_requestWithNoListenerIsParkedThenDeliveredOnceMainActivityListens() {
        val nm = shadowOf(Link.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val dial = Loop.dialIn(Link.pin, "push", "Peer C", "peer-c-0001")
        Loop.until { nm.allNotifications.any { it.extras.getString("android.title") == "「Peer C」想把屏幕投给你" } }
        assertTrue(!dial.isDone)
        Loop.launch()
        // delivered to MainActivity, which asks; refused here
        Loop.until { (ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).title?.toString() } ?: "") == "「Peer C」想把屏幕投给你" }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        Loop.until { dial.isDone }
        assertEquals("对方拒绝了", (dial.get(0, TimeUnit.SECONDS) as IOException).message)
        assertTrue(nm.allNotifications.isEmpty())
    }
}
