/*
 * These tests run a relay server from stubs/RelayServer.java as a subprocess and read its log
 * lines to learn its port and to wait for its registration events. They fill in the relay settings
 * through MainActivity's widgets, found by label and hint. The tests check a paired peer reached
 * through the relay when its direct port is dead, an incoming dial through this phone's
 * registration, a wrong secret, and each error message of Relay.dial. tearDown clears the relay
 * preferences and restarts Relay, so every test starts with the relay off. The last test parks a
 * request in ListenService while the app is closed, then lets its time run out.
 */
package com.zalvoza.app

import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Switch
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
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
import org.robolectric.shadows.ShadowSystemClock

/** The relay (Z16) against the stand-in relay server stubs/RelayServer.java on 127.0.0.1, and background listening
 *  with a request parked while the app is closed (Z17). */
@RunWith(RobolectricTestRunner::class)
class RelayTest {
    /** The stand-in relay as a subprocess on a free port; [await] waits for one of its log lines. */
    private class Stand(secret: String) : AutoCloseable {
        /**
         * Port "0" lets the server pick a free port, which it reports in a "listening <port>"
         * line; stderr is merged so its errors reach the same log.
         */
        private val proc = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RelayServer.java", "0", secret)
            .redirectErrorStream(true).start()
        private val log = LinkedBlockingQueue<String>()
        /**
         * The daemon thread drains the output so the process never blocks on a full pipe, and it
         * queues each line in order.
         */
        init { thread(isDaemon = true) { proc.inputStream.bufferedReader().forEachLine { log.add(it) } } }
        /**
         * Runs after init, so the reader thread already exists; "listening 41234" gives 41234.
         */
        val port = await("listening ").substringAfter(' ').toInt()
        fun await(prefix: String): String {
            // Lines that don't match are dropped, so a later await can't see them; 30 seconds with
            // no line fails the test.
            while (true) { val l = log.poll(30, TimeUnit.SECONDS) ?: error("relay never said $prefix"); if (l.startsWith(prefix)) return l }
        }
        override fun close() { proc.destroy() }
    }

    /**
     * One JSON object per newline-terminated line.
     */
    private fun line(s: Socket, o: JSONObject) = s.getOutputStream().write((o.toString() + "\n").toByteArray())

    /**
     * Depth-first; returns the first EditText whose hint matches, or null if none does.
     */
    private fun field(v: View, hint: String): EditText? = if (v is EditText) v.takeIf { it.hint == hint } else
        if (v is ViewGroup) (0 until v.childCount).firstNotNullOfOrNull { field(v.getChildAt(it), hint) } else null

    /** Fills in the relay settings on MainActivity's screen and saves them. */
    private fun settings(a: MainActivity, on: Boolean, port: Int, secret: String) {
        val root = a.window.decorView
        (Loop.views(root, "中继连接（不在同一局域网时经中继服务器互连）").single() as Switch).isChecked = on
        // The !! fails the test at once if a field is missing.
        field(root, "中继地址")!!.setText("127.0.0.1"); field(root, "中继端口")!!.setText("$port"); field(root, "中继密钥")!!.setText(secret)
        // idle() lets the work started by the save click run before the caller checks anything.
        Loop.views(root, "保存中继设置").single().performClick(); Loop.idle()
    }

    /**
     * True once no live thread named "relay-ctl" remains, which means the relay control loop has
     * ended.
     */
    private fun relayLoopEnded() = Thread.getAllStackTraces().keys.none { it.name == "relay-ctl" && it.isAlive }

    @Before fun setUp() = Loop.link()

    @After fun tearDown() {
        // commit() writes synchronously, so the removal is done before Relay.restart runs.
        Link.prefs.edit().remove("relay_on").remove("relay_host").remove("relay_port").remove("relay_secret").remove("bg_listen").commit()
        Relay.restart()
    }

    @Test fun z16_aPairedPeerOffTheLanIsReachedThroughTheRelaySetInSettings() = Stand("s3cret").use { relay ->
        val a = Loop.launch()
        settings(a, true, relay.port, "s3cret")
        // Proves that saving the settings registered this phone's id at the relay.
        relay.await("reg " + Link.id)
        assertTrue(Loop.lines(a).contains("中继：已开启"))
        // the peer's direct address is dead; it is registered at the relay under its id
        val dead = ServerSocket(0).use { it.localPort }
        // The port was bound and then freed, so nothing listens on it and the direct connection
        // can't succeed.
        Link.savePair(Paired("peer-r-0001", "Remote", "android", "127.0.0.1", dead, "5555555555", 2, emptyList()))
        val ctl = Socket("127.0.0.1", relay.port)
        // Acts as the peer: it registers its id with the HMAC of that id under the shared secret.
        line(ctl, JSONObject().put("a", "reg").put("id", "peer-r-0001").put("k", P.hmacHex("s3cret", "peer-r-0001")))
        relay.await("reg peer-r-0001")
        // Runs in the background because Session.connect below blocks: it waits for the token the
        // relay pushes on the control line, opens a data connection with it and accepts the
        // session with the peer's pin.
        thread(isDaemon = true) {
            val tok = JSONObject(ctl.getInputStream().bufferedReader().readLine()).getString("tok")
            val d = Socket("127.0.0.1", relay.port).also { line(it, JSONObject().put("a", "data").put("tok", tok)) }
            Session.acceptClient(d, "5555555555", "Remote").accept()
        }
        // Only the relay path can answer, so the name and version asserted next come from the
        // thread above.
        val out = Session.connect("127.0.0.1", dead, "5555555555", "file", Link.name)
        assertEquals("Remote", out.peerName); assertEquals(2, out.peerVer)
        out.close("done")
        // and the peer reaches this phone through the phone's registration
        val inc = Session.connectOver(Relay.dial(Link.id), Link.pin, "file", "Remote", "", JSONObject().put("id", "peer-r-0001"))
        // The session reached this phone, whose id the relay resolved.
        assertEquals(Link.id, inc.peerId)
        inc.close("done")
        // relay off: the control line closes and the loop ends
        settings(a, false, relay.port, "s3cret")
        // The relay logs "end" when the control line closes.
        relay.await("end " + Link.id)
        Loop.until { relayLoopEnded() }
        assertTrue(Loop.lines(a).contains("中继：未开启"))
    }

    @Test fun z16_aWrongSecretShowsTheRelaysErrorAndTheLoopGivesUp() = Stand("s3cret").use { relay ->
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        settings(c.get(), true, relay.port, "wrong")
        // Waits for both the error and the end of the loop, so the loop gives up and does not
        // retry.
        Loop.until { Relay.errMsg != null && relayLoopEnded() }
        // The status text is read after the activity resumes.
        c.pause().resume(); Loop.idle()
        assertTrue(Loop.lines(c.get()).contains("中继：密钥不对"))
    }

    @Test fun dialThroughTheRelayReportsEachFailure() {
        // Returns the IOException's message, or null if the block succeeds; other exceptions
        // propagate.
        fun fail(block: () -> Any): String? = try { block(); null } catch (e: IOException) { e.message }
        // Writes the preferences directly, without the settings screen.
        fun use(port: Int) = Link.prefs.edit().putBoolean("relay_on", true).putString("relay_host", "127.0.0.1")
            .putString("relay_port", "$port").commit()
        Stand("").use { relay ->
            use(relay.port)
            // The relay has no registration for "nobody".
            assertEquals("中继：对方不在线", fail { Relay.dial("nobody") })
            // with no way through the relay, connecting to a paired peer reports the direct failure
            val dead = ServerSocket(0).use { it.localPort }
            Link.savePair(Paired("nobody", "Gone", "android", "127.0.0.1", dead, "6666666666", 2, emptyList()))
            // With no way through the relay, the direct attempt's ConnectException reaches the
            // caller.
            assertTrue(runCatching { Session.connect("127.0.0.1", dead, "6666666666", "file", "Me") }.exceptionOrNull() is ConnectException)
            // a registered device that never connects back: the dialer's wait runs out
            val ctl = Socket("127.0.0.1", relay.port)
            line(ctl, JSONObject().put("a", "reg").put("id", "silent"))
            relay.await("reg silent")
            // The second argument shortens the dial's wait, so the registered but silent device
            // makes it time out.
            assertEquals("中继超时（对方可能不在线）", fail { Relay.dial("silent", 300) })
        }
        // a relay that hangs up, or answers with something that is not JSON
        for ((reply, msg) in listOf("" to "中继已断开", "hello\n" to "中继协议错误")) {
            val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
            thread(isDaemon = true) {
                // Reads the dial request, writes the reply and closes: an empty reply means the
                // relay hung up, and "hello\n" is not JSON.
                ss.accept().use { s -> s.getInputStream().bufferedReader().readLine(); s.getOutputStream().write(reply.toByteArray()) }
            }
            use(ss.localPort)
            assertEquals(msg, fail { Relay.dial("x") })
            // Closed so that each case gets its own server.
            ss.close()
        }
    }

    @Test fun z17_withBackgroundListeningOnAndTheAppClosedARequestIsParkedThenRefusedAfterItsTime() {
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Loop.views(c.get().window.decorView, "后台接收（关闭应用后仍可接收请求）").single().performClick(); Loop.idle()
        // Takes the oldest service start recorded by the shadow application.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(ListenService::class.java.name, started.component!!.className)
        assertTrue(ListenService.enabled())
        // Destroys the activity, as the system does when the app is closed.
        c.pause().stop().destroy()
        // the system runs the service while the app is closed
        val svc = Robolectric.buildService(ListenService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(svc).lastForegroundNotification != null)
        // No in-app listener exists, so the incoming request can only go through the service.
        assertNull(Link.listener)
        val nm = shadowOf(Link.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Finds the parked request's notification by its title.
        fun parked() = nm.allNotifications.find { it.extras.getString("android.title") == "「Peer D」想查看你的屏幕" }
        // A future that completes with the dial's outcome.
        val dial = Loop.dialIn(Link.pin, "pull", "Peer D", "peer-d-0001")
        Loop.until { parked() != null }
        // its tap opens MainActivity
        assertEquals(MainActivity::class.java.name, shadowOf(parked()!!.contentIntent).savedIntent.component!!.className)
        // Moving the clock on by 46 seconds ends the parked request's wait without real sleeping.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(46))
        Loop.until { dial.isDone }
        (dial.get() as IOException).message!!.let { assertTrue(it, it.startsWith("对方手机没有及时打开") && it.endsWith("，请让对方打开应用后再试")) }
        // The notification is withdrawn once the request is refused.
        assertNull(parked())
    }
}
