package com.zalvoza.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.FutureTask
import kotlin.concurrent.thread
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Shared by the tests and the start harness: Link on loopback only, the home screen as text, a second device. */
object Loop {
    /** Link.init, then the beacon setting to 127.0.0.1 (before anything calls Link.start); [fresh] forgets pairs,
     *  peers and the listener left by an earlier test in this JVM (Link is one object per JVM). */
    fun link(fresh: Boolean = true) {
        Link.init(RuntimeEnvironment.getApplication())
        Link.prefs.edit().putString("beacon_target", "127.0.0.1").apply { if (fresh) remove("pairs") }.commit()
        if (fresh) { Link.peers.clear(); Link.listener = null }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [cond] holds (workers post to it meanwhile). */
    fun until(ms: Long = 8000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; idle(); Thread.sleep(20) }
        idle()
    }

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { idle() }

    /** What the screen shows, one line per row of views (a horizontal row's texts joined by " · "). */
    fun lines(v: View, out: MutableList<String> = ArrayList()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        when {
            v is EditText -> out.add("[${v.hint}] ${v.text}")
            v is TextView -> if (v.text.isNotEmpty()) out.add(v.text.toString())
            v is ImageView -> (v.drawable as? BitmapDrawable)?.bitmap?.let { out.add("[image ${it.width}x${it.height}]") }
            v is LinearLayout && v.orientation == LinearLayout.HORIZONTAL ->
                (0 until v.childCount).flatMap { lines(v.getChildAt(it), ArrayList()) }
                    .let { if (it.isNotEmpty()) out.add(it.joinToString(" · ")) }
            v is ViewGroup -> for (i in 0 until v.childCount) lines(v.getChildAt(i), out)
        }
        return out
    }

    fun lines(a: MainActivity) = lines(a.window.decorView)

    /** Every visible TextView with this text, in screen order. */
    fun views(v: View, text: String): List<TextView> =
        if (v.visibility != View.VISIBLE) emptyList()
        else if (v is TextView) listOfNotNull(v.takeIf { it.text.toString() == text })
        else if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it), text) } else emptyList()

    /** A discovery beacon from another device, sent to this phone over loopback (Link's DISC_PORT). */
    fun beacon(id: String, name: String, platform: String = "android") {
        val b = JSONObject().put("a", "zalvoza").put("id", id).put("n", name).put("p", platform).put("port", 47800)
            .toString().toByteArray()
        DatagramSocket().use { it.send(DatagramPacket(b, b.size, InetAddress.getLoopbackAddress(), 47801)) }
    }

    /** Another device dials this phone: Session.connect over loopback with its own [id] in the hello, the socket
     *  handed to Link as an incoming connection ([ctl] and [extra] go into its hello). The future gives the dialer's
     *  Session or its exception. */
    fun dialIn(pin: String, mode: String, name: String, id: String, ctl: String = "", extra: JSONObject = JSONObject()): FutureTask<Any> {
        val ss = ServerSocket(0, 1, InetAddress.getLoopbackAddress())
        val f = FutureTask<Any> {
            try { Session.connect("127.0.0.1", ss.localPort, pin, mode, name, ctl, extra.put("id", id)) }
            catch (e: Exception) { e }
        }
        thread(isDaemon = true) { f.run() }
        Link.onRelaySocket(ss.use { it.accept() })
        return f
    }
}
