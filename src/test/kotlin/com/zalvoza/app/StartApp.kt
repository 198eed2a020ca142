package com.zalvoza.app

import android.os.Environment
import com.zalvoza.stubs.MediaProviderStub
import java.io.File
import org.json.JSONArray
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowStatFs

/**
 * The start harness (not a test: surefire leaves it out of `mvn test`; the README's start command runs it):
 * Link on loopback only, the stand-ins registered, paired devices seeded, MainActivity launched, and what its
 * screen shows written to target/start/screen.txt.
 *
 * Seeds: -Dstart.peers=FILE (default src/test/resources/start-peers.json; empty for none), a JSON array of pair
 * records as Link stores them ({"id","name","platform","ip","port","pin","ver"}) with an optional "online": true,
 * which sends that device's discovery beacon over loopback. Every "ip" must be a loopback address.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test fun start() {
        Loop.link()
        // stand-ins for what Robolectric's Android host lacks: register each one here
        MediaProviderStub.register()
        // the device's free storage (Robolectric reports none, and FileXfer refuses files it has no room for)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 20, 4096, 4096)
        val seeds = System.getProperty("start.peers", "src/test/resources/start-peers.json").let {
            if (it.isEmpty()) JSONArray() else JSONArray(File(it).readText())
        }
        val online = ArrayList<Pair<String, String>>()
        for (i in 0 until seeds.length()) {
            val o = seeds.getJSONObject(i)
            val ip = o.optString("ip", "127.0.0.1")
            require(ip.startsWith("127.")) { "seeded pair ${o.optString("id")}: ip $ip is not loopback" }
            Link.savePair(Paired(o.getString("id"), o.optString("name", "未知设备"), o.optString("platform"), ip,
                o.optInt("port", 47800), o.getString("pin"), o.optInt("ver", 2), emptyList()))
            if (o.optBoolean("online")) online.add(o.getString("id") to o.optString("name"))
        }
        val a = Loop.launch()
        // until the screen itself shows the online devices (the list refreshes through a post to the main looper)
        Loop.until { online.forEach { (id, name) -> Loop.beacon(id, name) }; Loop.lines(a).count { it.endsWith(" · 在线") } == online.size }
        val out = File("target/start/screen.txt").apply { parentFile.mkdirs() }
        out.writeText(Loop.lines(a).joinToString("\n", postfix = "\n"))
    }
}
