/*
 * Keeps this phone reachable on the local network and tracks the devices it can reach. start()
 * launches a TCP server on LINK_PORT, a UDP beacon sender and a UDP beacon receiver on DISC_PORT,
 * and a network watcher. Beacons fill peers and peerAddrs. Paired devices are stored as one JSON
 * array in SharedPreferences, and every read re-parses it. Incoming sessions are routed by mode;
 * push/pull calls go to the listener on the main thread and, when no listener exists, are parked
 * for up to PARK_MS. init() must run before any other member because prefs and app are set there.
 */
package com.zalvoza.app

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * 局域网连接核心：设备发现、PIN 配对、已配对设备的持久化，以及入站会话的分发。
 * 一台手机只维护自己的一个 PIN。
 */
object Link {
    /**
     * DISC_PORT is the UDP port that beacons are sent to and received on. LINK_PORT is the TCP
     * port the server binds, and it is also the default port for pair records and beacons that
     * omit one.
     */
    private const val DISC_PORT = 47801
    private const val LINK_PORT = 47800
    /**
     * How long park() holds an unhandled push/pull call before rejecting it: 45000 ms = 45 s.
     */
    private const val PARK_MS = 45000L
    lateinit var prefs: SharedPreferences

    lateinit var app: Context
    /**
     * id, pin and name are replaced by init() with the persisted values; id is generated once and
     * then reused on every launch.
     */
    var id = ""
    var pin = ""
    var name = "Android"

    interface Listener {
        fun onStatus(msg: String)
        fun onPeers()
        /** 有来电请求（投屏或“看我屏幕”）。返回 true=已处理。 */
        fun onIncoming(s: Session): Boolean
        /** 手机的网络环境变了。 */
        fun onNetwork() {}
    }

    /**
     * Volatile because connection and discovery threads read it, while callbacks to it are posted
     * to the main handler.
     */
    @Volatile var listener: Listener? = null

    val peers = ConcurrentHashMap<String, Peer>()
    /** 发现层采集到的 id -> {ip -> 最后可见ms}。 */
    private val peerAddrs = ConcurrentHashMap<String, ConcurrentHashMap<String, Long>>()
    val main = Handler(Looper.getMainLooper())
    @Volatile var pendingPull: Session? = null
    /**
     * Read in handleIncoming: while true, push/pull calls are rejected at once and are never
     * parked.
     */
    @Volatile var busy = false
    private var started = false
    private var multicast: WifiManager.MulticastLock? = null
    private var wifiLock: WifiManager.WifiLock? = null    // 低延迟 WiFi 锁
    private var wifiPerfLock: WifiManager.WifiLock? = null // 高性能 WiFi 锁
    private var wakeLock: PowerManager.WakeLock? = null     // CPU 唤醒锁

    /** 手机当前是否亮屏。 */
    fun screenOn(): Boolean = try {
        (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    } catch (e: Exception) { true }

    /** on=true 时持有 WiFi 锁与 CPU 唤醒锁；on=false 时全部释放。任何异常都被忽略。 */
    @Synchronized
    fun holdWifi(on: Boolean) {
        // Each lock is created lazily and marked non-reference-counted, so repeated holdWifi(true)
        // calls never stack acquisitions and a single holdWifi(false) frees each one.
        try {
            if (on) {
                // 1) wifi：同时持有 LOW_LATENCY 与 HIGH_PERF 两把锁。
                if (wifiLock == null) (app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "zalvoza-ll")
                    .apply { setReferenceCounted(false) }.also { wifiLock = it }
                val lo = wifiLock
                if (lo != null && !lo.isHeld) lo.acquire()
                if (wifiPerfLock == null) (app.getSystemService(Context.WIFI_SERVICE) as WifiManager)
                    .createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zalvoza-hp")
                    .apply { setReferenceCounted(false) }.also { wifiPerfLock = it }
                val hi = wifiPerfLock
                if (hi != null && !hi.isHeld) hi.acquire()
                // 2) CPU 保活。
                if (wakeLock == null) (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zalvoza:session")
                    .apply { setReferenceCounted(false) }.also { wakeLock = it }
                val wl = wakeLock
                // Timed acquire: 6 * 3600_000 = 21,600,000 ms, so the CPU lock lapses by itself if
                // holdWifi(false) never comes.
                if (wl != null && !wl.isHeld) wl.acquire(6 * 3600_000L)   // 最长 6 小时
            } else {
                // Each release is guarded by isHeld, so calling holdWifi(false) twice, or before
                // any holdWifi(true), does nothing.
                wifiLock?.let { if (it.isHeld) it.release() }
                wifiPerfLock?.let { if (it.isHeld) it.release() }
                wakeLock?.let { if (it.isHeld) it.release() }
            }
        } catch (e: Exception) {}
    }

    /** 应用启动一次性初始化。 */
    fun init(ctx: Context) {
        // Idempotent: once app is set, later calls return here and keep the first context's
        // values.
        if (::app.isInitialized) return
        app = ctx.applicationContext
        prefs = app.getSharedPreferences("zalvoza", Context.MODE_PRIVATE)
        var myId = prefs.getString("id", null)
        if (myId == null) {
            // The id is generated only when none is stored and is persisted at once, so it stays
            // stable across launches.
            myId = P.randomHex(8)
            prefs.edit().putString("id", myId).apply()
        }
        id = myId
        // When no PIN is stored, newPin() both creates and persists one.
        pin = prefs.getString("pin", null) ?: newPin()
        // Name fallback order: a non-blank stored name, then the device model, then "Android".
        name = prefs.getString("name", null)?.takeIf { it.isNotBlank() } ?: (Build.MODEL ?: "Android")
    }

    /** 修改昵称：持久化，并通过 ChatNet 告诉局域网。 */
    fun updateName(n: String) {
        name = n
        prefs.edit().putString("name", n).apply()
        // The announcement runs on its own thread so the caller never waits on network work; any
        // failure is ignored.
        Thread { try { ChatNet.start(); ChatNet.hub.announceName() } catch (e: Exception) {} }.start()
    }

    /** 重命名已配对伙伴并持久化。 */
    fun renamePeer(id: String, n: String) {
        // An unknown id is ignored. The new name is trimmed and cut to 64 characters, and an empty
        // or unchanged result writes nothing.
        val cur = pairs().firstOrNull { it.id == id } ?: return
        val clean = n.trim().take(64)
        if (clean.isNotEmpty() && clean != cur.name) savePair(cur.copy(name = clean))
    }

    // ---- 持久化配对伙伴 ----
    @Synchronized
    fun pairs(): List<Paired> {
        // The stored JSON is re-parsed on every call. If one entry fails, for example a missing
        // "id" or "pin" in the third entry, the loop stops and only the entries parsed before it
        // (here two) are returned.
        val list = ArrayList<Paired>()
        try {
            val arr = JSONArray(prefs.getString("pairs", "[]") ?: "[]")
            for (idx in 0 until arr.length()) {
                val o = arr.getJSONObject(idx)
                // 附加地址：缺少该字段时为空。
                val extraIps = mutableListOf<String>()
                // At most 16 extra addresses are read from a record before they are passed on for
                // cleaning.
                o.optJSONArray("ips")?.let { a -> for (i in 0 until min(a.length(), 16)) extraIps.add(a.optString(i)) }
                // Older records without these fields get defaults: port LINK_PORT and protocol
                // version 1.
                list.add(Paired(o.getString("id"), o.optString("name", "未知设备"),
                    o.optString("platform"), o.optString("ip"), o.optInt("port", LINK_PORT),
                    o.getString("pin"), o.optInt("ver", 1),
                    NetX.cleanIps(extraIps, 6)))
            }
        } catch (e: Exception) {}
        return list
    }

    @Synchronized
    private fun writePairs(list: List<Paired>) {
        // Always rewrites the whole list; apply() persists asynchronously, but the in-memory
        // preferences change immediately, so the next pairs() sees it.
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().put("id", it.id).put("name", it.name).put("platform", it.platform)
                .put("ip", it.ip).put("port", it.port).put("pin", it.pin).put("ver", it.ver)
                .put("ips", JSONArray(it.ips)))
        }
        prefs.edit().putString("pairs", arr.toString()).apply()
    }

    /** 保存某个配对伙伴，地址与旧记录中的地址合并。 */
    @Synchronized
    fun savePair(p: Paired) {
        val out = mutableListOf<Paired>()
        var old: Paired? = null
        // Records with the same id are dropped and the new one is appended, so an update moves the
        // partner to the end of the list and duplicates by id collapse into one.
        for (x in pairs()) { if (x.id == p.id) old = x else out.add(x) }
        // Addresses known from the old record are merged with the new ones, so re-pairing from a
        // different address keeps earlier paths.
        val merged = NetX.mergeAddrs(p.ip, p.ips, old?.let { NetX.recAddrs(it.ip, it.ips) } ?: emptyList())
        out.add(p.copy(ip = merged.first, ips = merged.second))
        writePairs(out)
    }

    /** 按 PIN 找到伙伴，把实际连通的地址记为它的当前地址。 */
    @Synchronized
    fun notePath(pin: String, host: String) {
        // Only the first partner with this PIN is updated, and only when the address actually
        // changed, which avoids a write on every connect.
        val p = pairs().firstOrNull { it.pin == pin } ?: return
        if (p.ip != host) savePair(p.copy(ip = host))
    }

    /** 最近 8 秒内在发现中看到该对端的地址。 */
    fun liveAddrs(id: String): List<String> {
        // Window of 8000 ms: an address last seen at now-3000 is kept, one at now-9000 is dropped.
        // Sorting gives a stable order for callers.
        val m = peerAddrs[id] ?: return emptyList()
        val now = System.currentTimeMillis()
        return m.filter { now - it.value <= 8000 }.keys.sorted()
    }

    /** 按 PIN 找到已配对伙伴时，从主机、发现地址和已存地址中探测一个可达的；否则返回原主机。 */
    fun resolveHost(host: String, port: Int, pin: String): String {
        val p = pairs().firstOrNull { it.pin == pin } ?: return host   // 未配对：原样返回
        // The candidate order starts with the caller's host, then addresses seen in recent
        // beacons, then stored ones, reordered against this phone's own addresses.
        val cands = NetX.order(listOf(host) + liveAddrs(p.id) + NetX.recAddrs(p.ip, p.ips), localAddrs())
        if (cands.size < 2) return host   // 只有一个候选，无需探测
        return NetX.probe(cands, port).firstOrNull() ?: host   // 都不通时返回原主机
    }

    @Synchronized
    fun forgetPair(id: String) { writePairs(pairs().filterNot { it.id == id }) }

    /** 该 PIN 的配对伙伴是否使用 v2 协议。 */
    fun requiresProof(pin: String): Boolean = pairs().any { it.pin == pin && it.ver >= 2 }

    /** 把该 PIN 的配对伙伴标记为 v2。 */
    @Synchronized
    fun noteV2(pin: String) {
        val list = pairs()
        // Only rewrites when some matching record is still below v2. Every record with this PIN is
        // upgraded, not just the first.
        if (list.any { it.pin == pin && it.ver < 2 }) writePairs(list.map { if (it.pin == pin && it.ver < 2) it.copy(ver = 2) else it })
    }

    // ---- 本机地址 ----
    @Volatile private var addrCache: List<NetX.Addr> = emptyList()
    /**
     * addrCacheAt uses elapsedRealtime; watchNetwork sets it to 0 to force the next localAddrs()
     * to re-scan.
     */
    @Volatile private var addrCacheAt = 0L
    /** 本机可用的 IPv4 地址（丢弃 JUNK），结果缓存 1.5 秒。 */
    fun localAddrs(): List<NetX.Addr> {
        val now = SystemClock.elapsedRealtime()
        // Within 1500 ms of the last scan the same list instance is returned.
        if (now - addrCacheAt < 1500) return addrCache
        val cands = mutableListOf<NetX.Addr>(); val seen = HashSet<String>()
        val transOf = HashMap<String, NetX.Kind>()
        // 先按 ConnectivityManager 的各个网络取接口名与传输类型。
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            @Suppress("DEPRECATION") val all = cm.allNetworks
            for (n in all) {
                val caps = cm.getNetworkCapabilities(n) ?: continue
                val lp = cm.getLinkProperties(n) ?: continue
                val iface = lp.interfaceName ?: continue
                // VPN is tested first, so a VPN network that also reports a Wi-Fi transport counts
                // as OVERLAY. For other transports the interface is not recorded, and the second
                // pass infers a kind from its name.
                val kind: NetX.Kind? = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> NetX.Kind.OVERLAY
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetX.Kind.LAN
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetX.Kind.CELL
                    else -> null
                }
                if (kind != null) {
                    transOf[iface] = kind
                    for (la in lp.linkAddresses) {
                        val a = la.address
                        if (a is Inet4Address) {
                            val ip = a.hostAddress ?: continue
                            // seen deduplicates by IP across both passes, so the kind found in
                            // this first pass wins over the name-based guess later.
                            if (!NetX.usable(ip) || !seen.add(ip)) continue
                            cands.add(NetX.Addr(ip, la.prefixLength, iface, kind))
                        }
                    }
                }
            }
        } catch (e: Exception) {}
        // 再枚举网络接口，补上上面没有列出的地址；类型优先用上面得到的，没有则按接口名推断。
        try {
            // The second pass picks up interfaces the connectivity service did not list, such as
            // tethering or hotspot interfaces.
            for (ni in Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp || ni.isLoopback) continue
                val iface = ni.name ?: continue
                for (ia in ni.interfaceAddresses) {
                    val a = ia.address
                    if (a is Inet4Address) {
                        val ip = a.hostAddress ?: continue
                        if (!NetX.usable(ip) || !seen.add(ip)) continue
                        // A kind found for the interface in the first pass is reused. Otherwise it
                        // is inferred, and JUNK addresses are skipped.
                        val kind = transOf[iface] ?: NetX.kindOfIface(iface, ip)
                        if (kind == NetX.Kind.JUNK) continue
                        cands.add(NetX.Addr(ip, ia.networkPrefixLength.toInt(), iface, kind))
                    }
                }
            }
        } catch (e: Exception) {}
        // The result is cached even when both passes threw, so an empty list can be returned for
        // up to 1.5 s.
        addrCache = cands; addrCacheAt = now
        return cands
    }

    /** 用于配对链接的本机地址。 */
    fun lanIps(): List<String> = NetX.qrIps(localAddrs())
    /** 这台手机的网络状态。 */
    fun netState(): NetX.State = NetX.state(localAddrs())
    /** 对端主机是否为局域网对端。 */
    fun isLanPeer(ip: String): Boolean = NetX.isLanPeer(ip, localAddrs())
    /** 对端主机的网络路径标签。 */
    fun pathLabel(ip: String): String = NetX.pathLabel(ip, localAddrs())
    private var netCb: ConnectivityManager.NetworkCallback? = null
    /** 网络接入、断开或链路属性变化时，清空地址缓存并通知 listener。 */
    @Suppress("DEPRECATION")
    private fun watchNetwork() {
        // Registered once; later calls return here.
        if (netCb != null) return
        try {
            val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val cb = object : ConnectivityManager.NetworkCallback() {
                private fun changed() {
                    addrCacheAt = 0L
                    main.post { listener?.onNetwork() }
                }
                override fun onAvailable(network: Network) = changed()
                override fun onLost(network: Network) = changed()
                override fun onLinkPropertiesChanged(network: Network, lp: LinkProperties) = changed()
            }
            // Removing NOT_VPN widens the request so VPN networks also trigger callbacks, matching
            // the OVERLAY kind used in localAddrs.
            val req = NetworkRequest.Builder().removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build()
            cm.registerNetworkCallback(req, cb)
            netCb = cb
        } catch (e: Exception) {}
    }
    /** 本机的配对链接文本。 */
    fun pairText(): String = NetX.buildLink(id, name, pin, LINK_PORT, lanIps())

    /** 解析配对链接。 */
    fun parseQr(text: String): QrInfo? = NetX.parseLink(text)

    /** 连接链接里的设备完成配对，保存并返回该伙伴。 */
    fun pairWith(q: QrInfo): Paired {
        // Only addresses that pass the 3.5 s probe are dialed. If none respond, the error hint is
        // built from this phone's network state and the tried candidates.
        val mine = localAddrs()
        val cands = NetX.order(q.ips, mine)
        val live = NetX.probe(cands, q.port, 3500)
        if (live.isEmpty()) throw IOException(NetX.unreachableHint(NetX.state(mine), cands))
        // 逐个尝试可达地址；与配对相关的错误直接抛出，其余错误换下一个地址。
        var lastErr: Exception? = null
        for (ip in live) {
            try {
                val se = Session.connect(ip, q.port, q.pin, "pair", name)
                // An empty peerId is not treated as a mismatch; only a different non-empty id is
                // rejected.
                if (se.peerId.isNotEmpty() && se.peerId != q.id) {   // 应答的是另一台设备
                    se.close("身份不符")
                    throw IOException("对方不是链接里的那台设备（可能链接已过期，或这个地址被别的设备占用了）")
                }
                // Name and platform fall back to the link's values, or to "windows" for the
                // platform. The dialed address becomes the primary ip, and the other link
                // addresses are kept as extras.
                val peer = Paired(q.id, if (se.peerName.isEmpty()) q.name else se.peerName,
                    if (se.peerPlatform.isEmpty()) "windows" else se.peerPlatform, ip, q.port, q.pin,
                    se.peerVer, q.ips.filter { it != ip })
                se.close("配对完成")
                savePair(peer)
                return peer
            } catch (e: Exception) { lastErr = e; if ((e.message ?: "").contains("配对")) throw e }
        }
        // When every live address failed, the last error seen is thrown.
        throw lastErr ?: IOException("连接失败")
    }

    /** 处理入站配对：还原对端发来的 PIN，校验信息后保存并接受。 */
    private fun handlePair(se: Session) {
        // The PIN the peer will use is recovered from this phone's PIN, the session nonce and the
        // hello's "pk" field. It is stored as the partner's pin, so later lookups by PIN find this
        // partner.
        val h = se.hello
        val peerId = h?.optString("id") ?: ""
        val peerPin = P.unmaskPin(pin, se.nonce, h?.optString("pk") ?: "")
        // Rejected unless the hello exists, the id is 4 to 64 characters long, and the recovered
        // PIN is 4 to 12 digits.
        if (h == null || peerId.length < 4 || peerId.length > 64 || !peerPin.matches(Regex("\\d{4,12}"))) {
            se.reject("配对信息不完整，请重新扫码"); return
        }
        val ips = mutableListOf<String>()
        h.optJSONArray("ips")?.let { a -> for (i in 0 until min(a.length(), 16)) ips.add(a.optString(i)) }
        // The connection's remote address becomes the primary ip, and the hello's extra addresses
        // are stored without it.
        savePair(Paired(peerId, se.peerName, se.peerPlatform, se.remoteIp, h.optInt("port", LINK_PORT), peerPin, se.peerVer,
            NetX.cleanIps(ips, 6).filter { it != se.remoteIp }))
        se.accept(); status("已与「" + se.peerName + "」配对成功")
        main.post { listener?.onPeers() }
        // 稍等片刻再关闭会话。
        try { Thread.sleep(500) } catch (e: InterruptedException) {}
        se.close("配对完成")
    }

    fun newPin(): String {
        // A random non-negative long taken mod 10^10, zero-padded to 10 digits; for example, 42
        // becomes "0000000042". The in-memory PIN and the stored PIN are replaced together.
        val p = String.format("%010d", (SecureRandom().nextLong() and 0x7fffffffffffffffL) % 10000000000L)
        pin = p; prefs.edit().putString("pin", p).apply(); return p
    }

    fun status(msg: String) { main.post { listener?.onStatus(msg) } }

    // ================= 启动：服务器和发现 =================
    fun start() {
        // start() is idempotent through started; the multicast lock is taken so broadcast beacons
        // reach this phone over Wi-Fi.
        if (started) return; started = true
        try {
            val wm = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicast = wm.createMulticastLock("zalvoza").apply { setReferenceCounted(false); acquire() }
        } catch (e: Exception) {}
        thread(isDaemon = true, name = "link-srv") { serverLoop() }
        thread(isDaemon = true, name = "link-drx") { discRx() }
        thread(isDaemon = true, name = "link-dtx") { discTx() }
        watchNetwork()
        ChatNet.start()
        Relay.start()
    }

    /** Relay 交付的入站连接：与本地入站连接同样处理。 */
    fun onRelaySocket(s: Socket) {
        thread(isDaemon = true) { handleIncoming(s) }
    }

    // 每个入站连接单独开线程处理，使一个来电不会阻塞下一个。
    private fun serverLoop() {
        // If binding or accepting fails, the loop waits 2 s and binds a fresh server socket.
        while (true) try {
            ServerSocket().use { ss -> ss.reuseAddress = true; ss.bind(InetSocketAddress(LINK_PORT))
            while (true) {
                val s = ss.accept()
                thread(isDaemon = true) { handleIncoming(s) }
            }
            }
        } catch (e: Exception) { try { Thread.sleep(2000) } catch (e2: InterruptedException) {} }
    }

    private fun handleIncoming(s: Socket) {
        try {
            // Pair, chat, file and browse sessions are handled without the listener or the busy
            // flag. All remaining modes go to the listener.
            val se = Session.acceptClient(s, pin, name)
            if (se.mode == "pair") { handlePair(se); return }
            if (se.mode == "chat") { ChatNet.onIncoming(se); return }
            if (se.mode == "file") { se.accept(); FileXfer.onIncoming(se); return }
            if (se.mode == "browse") { se.accept(); Browse.serve(se); return }
            if (busy) { se.reject("对方正忙"); return }
            val handled = AtomicBoolean(false)
            val latch = CountDownLatch(1)
            // onIncoming runs on the main thread, and this thread waits at most 3 s for it. If it
            // has not finished by then, handled is still false and the call is rejected or parked.
            main.post { try { handled.set(listener?.onIncoming(se) ?: false) } finally { latch.countDown() } }
            latch.await(3, TimeUnit.SECONDS)
            // Parking happens only for push/pull when no listener is set and the phone is not
            // busy; everything else is rejected.
            if (!handled.get()) {
                // 无人处理：没有 listener 且不忙时，停放 push/pull 请求等待应用打开；其余情况拒绝。
                if (listener == null && !busy && (se.mode == "push" || se.mode == "pull")) park(se)
                else se.reject("手机上的瞬流Pro需要保持在前台")
            }
        } catch (e: Exception) {}
    }

    // 停放中的来电请求
    private class Parked(val s: Session)
    /**
     * All access to parked goes through synchronized(parked), because connection threads and the
     * main thread both touch it.
     */
    private val parked = java.util.ArrayList<Parked>()

    /**
     * Blocks the calling connection thread for up to PARK_MS, checking every 300 ms whether
     * deliverParked has taken the entry.
     */
    private fun park(se: Session) {
        val p = Parked(se)
        synchronized(parked) { parked.add(p) }
        val what = if (se.mode == "push") "想把屏幕投给你" else "想查看你的屏幕"
        Notice.incoming("「" + se.peerName + "」" + what, "点按打开瞬流Pro并处理（45 秒内有效）")
        /**
         * If a listener appeared meanwhile, delivery is scheduled immediately instead of waiting
         * for the app to call deliverParked.
         */
        if (listener != null) main.post { deliverParked() }
        // 最多等待 PARK_MS：期间被取走则返回，超时则拒绝。
        val deadline = SystemClock.elapsedRealtime() + PARK_MS
        while (SystemClock.elapsedRealtime() < deadline) {
            val still = synchronized(parked) { parked.contains(p) }
            if (!still) return   // delivered / handled
            try { Thread.sleep(300) } catch (e: InterruptedException) {}
        }
        /**
         * remove() returns true only while the entry is still queued, so each parked call is
         * finished by exactly one path, either delivery or this timeout.
         */
        val expired = synchronized(parked) { parked.remove(p) }
        if (expired) { Notice.clearIncoming(); se.reject("对方手机没有及时打开瞬流Pro，请让对方打开应用后再试") }
    }

    /** 把停放的请求交给 listener.onIncoming；未被接受的予以拒绝。 */
    fun deliverParked() {
        // The queue is copied and cleared under the lock, then onIncoming runs outside it.
        // Rejections go to their own threads so this caller does not wait on them.
        val l = listener ?: return
        val batch: java.util.ArrayList<Parked>
        synchronized(parked) { batch = java.util.ArrayList(parked); parked.clear() }
        if (batch.isEmpty()) return
        Notice.clearIncoming()
        for (p in batch) {
            var handled = false
            try { handled = l.onIncoming(p.s) } catch (e: Exception) {}
            if (!handled) thread(isDaemon = true) { p.s.reject("对方正忙") }
        }
    }

    // ================= 发现 =================
    // 每 1.5 秒发送一次信标：广播到各接口的广播地址，并单播给已配对伙伴的已存地址。
    private fun discTx() {
        // A single unbound socket is reused for all beacons, and any failure in a round only skips
        // that round.
        val sock = DatagramSocket(); sock.broadcast = true
        while (true) {
            try {
                val msg = JSONObject().put("a", "zalvoza").put("id", id).put("n", name).put("p", "android").put("port", LINK_PORT)
                val data = msg.toString().toByteArray()
                val targets = LinkedHashSet<String>()
                // The limited broadcast address plus each interface's broadcast address; the
                // LinkedHashSet drops duplicates while keeping their order.
                // The pref "beacon_target", when set, replaces all of these with the one address it
                // names (tests and the start harness set 127.0.0.1).
                val only = prefs.getString("beacon_target", "").orEmpty()
                if (only.isNotEmpty()) targets.add(only) else {
                    targets.add("255.255.255.255")
                    Collections.list(NetworkInterface.getNetworkInterfaces()).forEach { ni ->
                        if (ni.isUp && !ni.isLoopback) ni.interfaceAddresses.forEach { ia ->
                            val b = ia.broadcast; if (b != null) b.hostAddress?.let { targets.add(it) }
                        }
                    }
                }
                // 单播给已配对伙伴的已存地址（由 NetX.shouldUnicast 决定是否需要）。
                val myIps = localAddrs()
                pairs().forEach { p ->
                    NetX.recAddrs(p.ip, p.ips).forEach { ip ->
                        if (NetX.shouldUnicast(ip, myIps)) targets.add(ip)
                    }
                }
                for (t in targets) try {
                    sock.send(DatagramPacket(data, data.size, InetAddress.getByName(t), DISC_PORT))
                } catch (e: Exception) {}
            } catch (e: Exception) {}
            // A peer whose last beacon is older than the 8000 ms window is offline again.
            if (peers.values.removeAll { System.currentTimeMillis() - it.seen > 8000 }) main.post { listener?.onPeers() }
            // The beacon interval is 1500 ms, well inside the 8000 ms window that receivers use to
            // keep an address alive.
            try { Thread.sleep(1500) } catch (e: InterruptedException) {}
        }
    }
    private fun discRx() {
        // Any exception, including a datagram that is not valid JSON, leaves the inner loop; the
        // outer loop then waits 2 s and binds a new socket.
        while (true) try {
            // 绑定通配地址。
            DatagramSocket(null).use { sock -> sock.reuseAddress = true; sock.bind(InetSocketAddress(DISC_PORT))
            // Datagrams longer than 1024 bytes are cut to the buffer size before parsing.
            val buf = ByteArray(1024)
            while (true) {
                val p = DatagramPacket(buf, buf.size); sock.receive(p)
                val o = JSONObject(String(p.data, 0, p.length))
                if (o.optString("a") != "zalvoza") continue
                // Beacons with no id, or with this phone's own id, are ignored.
                val pid = o.optString("id"); if (pid.isEmpty() || pid == id) continue
                val src = p.address.hostAddress ?: continue
                // 记录每台对端最近 8 秒内出现过的源地址，并从中选出最合适的一个作为拨号地址。
                val now = System.currentTimeMillis()
                val seen = peerAddrs.getOrPut(pid) { ConcurrentHashMap() }
                seen[src] = now
                // Entries older than 8000 ms are pruned on every beacon, so the ranking below only
                // uses addresses seen recently.
                seen.entries.removeAll { now - it.value > 8000 }
                val addr = NetX.order(seen.keys.sorted(), localAddrs()).firstOrNull() ?: src
                // Each beacon replaces the peer entry with the best-ranked current address and the
                // time it arrived.
                peers[pid] = Peer(pid, o.optString("n"), o.optString("p"), addr, o.optInt("port", LINK_PORT), now)
                main.post { listener?.onPeers() }
            }
            }
        } catch (e: Exception) { try { Thread.sleep(2000) } catch (e2: InterruptedException) {} }
    }
}
