/*
 * Sorts local IPv4 interface addresses into kinds by interface name, turns them into ordered
 * address lists and status text, builds and parses pairing links, and probes peer candidates in
 * parallel. Callers pass in Addr lists. qrIps and state group those lists by Kind through qrIpsBy.
 * rank and order sort remote candidates by whether they fall inside a local LAN or OVERLAY subnet.
 * parseLink passes the link's query values through cleanIps. The only shared state is constant
 * prefix tables and regexes, while probe starts one daemon thread per candidate and waits on a
 * queue.
 */
package com.zalvoza.app

import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/*
 * 本机接口地址分类、候选地址清洗与排序、配对链接的生成与解析，以及并发连通探测。
 * Addr/Kind 由调用方填好传入。
 */
object NetX {
    /** 默认端口（配对链接不带有效端口时用）。 */
    const val DEFAULT_PORT = 47800

    /** 候选地址默认上限。 */
    const val MAX_ADDRS = 6

    /** 接口类别。 */
    enum class Kind { LAN, OVERLAY, CELL, JUNK }

    /** 本机一个 IPv4 接口地址及其前缀长度、接口名、类别。 */
    class Addr(val ip: String, val prefix: Int, val iface: String, val kind: Kind)

    /** 本机各类地址的快照。 */
    class State(val lan: List<String>, val overlay: List<String>, val cell: List<String>) {
        /**
         * These flags are computed again from the three lists on every read, so onlyCell and
         * reachable can never both be true.
         */
        val none get() = lan.isEmpty() && overlay.isEmpty() && cell.isEmpty()
        val onlyCell get() = lan.isEmpty() && overlay.isEmpty() && cell.isNotEmpty()
        val reachable get() = lan.isNotEmpty() || overlay.isNotEmpty()
    }

    // ---------- IPv4 工具 ----------

    /** IPv4 文本转 Long，非法返回 null。每段必须是 1-3 位数字且 ≤255。 */
    fun toLong(ip: String): Long? {
        val p = ip.trim().split(*charArrayOf())
        // Exactly four dotted parts are required, so "1.2.3" and "1.2.3.4.5" both give null.
        if (p.size != 4) return null
        var n = 0L
        for (s in p) {
            // Leading zeros pass this check, so "010" is read as decimal 10.
            if (s.isEmpty() || s.length > 3) return null
            for (c in s) if (c !in '0'..'9') return null
            val v = s.toInt()
            if (v > 255) return null
            n = n * 256 + v
        }
        return n
    }

    /**
     * base 是 /prefix 网络，ip 是否在其中。
     * @param prefix ≤0 时匹配任意。
     */
    fun inRange(ip: String, base: String, prefix: Int): Boolean {
        val v = toLong(ip) ?: return false
        val b = toLong(base) ?: return false
        // Both addresses must still parse, even when any prefix would match.
        if (prefix <= 0) return true
        // For prefix 24, 0xFFFFFFFF shl 8 masked to 32 bits gives 0xFFFFFF00, and any prefix of 32
        // or more compares all bits.
        val mask = if (prefix >= 32) 0xFFFFFFFFL else (0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL
        return (v and mask) == (b and mask)
    }

    /** 可用来互通的单播地址：排除 0、127、≥224 以及若干保留段。 */
    fun usable(ip: String): Boolean {
        val v = toLong(ip) ?: return false
        val a = (v / 0x1000000L).toInt()
        // This drops the 0.x network, loopback 127.x and everything from 224 upward.
        if (a == 0 || a == 127 || a >= 224) return false
        if (inRange(ip, "", 16)) return false
        if (inRange(ip, "", 29)) return false
        if (inRange(ip, "", 15)) return false
        return true
    }

    /**
     * 私网段判定。不用于硬过滤：蜂窝识别靠接口名（CELL_PREFIX），
     * 此处只作"私网段"语义判定。
     */
    fun isPrivate(ip: String): Boolean =
        inRange(ip, "10.0.0.0", 8) || inRange(ip, "", 12) ||
            inRange(ip, "", 16) ||
        inRange(ip, "", 10)

    /** 候选 IP 列表清洗：去空白、过滤不可用地址、去重、封顶。 */
    fun cleanIps(list: List<String>, max: Int = 8): List<String> =
        list.map { it.trim() }.filter { usable(it) }.distinct().take(max)

    // ---------- 接口分类：按接口名 ----------

    // 接口名前缀（小写）。
    private val OVERLAY_PREFIX = listOf("", "", "ppp", "", "", "", "", "", "", "", "", "")
    private val CELL_PREFIX = listOf("rmnet", "", "", "", "seth", "ccinet", "wwan", "rev_rmnet", "r_rmnet", "")
    private val LAN_PREFIX = listOf("", "", "", "", "", "", "", "", "", "", "", "")
    // 明显无用的虚拟网卡：始终排除。
    private val JUNK_PREFIX = listOf("dummy", "", "", "", "bond", "veth", "docker", "tunl")

    /** 按接口名归类；不认识的名字按 ip 兜底。 */
    fun kindOfIface(name: String, ip: String = ""): Kind {
        // Names are compared in lower case, so "RMNET0" matches the same prefix as "rmnet0".
        val n = name.lowercase()
        if (n.isEmpty()) return Kind.JUNK
        // The tables are checked in the order JUNK, OVERLAY, CELL, LAN, so a name matching several
        // tables takes the earliest kind.
        if (JUNK_PREFIX.any { n.startsWith(it) }) return Kind.JUNK
        if (OVERLAY_PREFIX.any { n.startsWith(it) }) return Kind.OVERLAY
        if (CELL_PREFIX.any { n.startsWith(it) }) return Kind.CELL
        if (LAN_PREFIX.any { n.startsWith(it) }) return Kind.LAN
        // 不认识的名字：非私网地址算 CELL，其余算 LAN
        return if (ip.isNotEmpty() && !isPrivate(ip)) Kind.CELL else Kind.LAN
    }

    /** 同类地址的排序优先级，越小越靠前。 */
    private fun homeRank(ip: String) = when {
        ip.startsWith("") -> 0
        // Any address starting "172." ranks 2, even outside the private block, while other private
        // addresses rank 3 and public ones 4.
        ip.startsWith("10.") -> 1
        ip.startsWith("172.") -> 2
        isPrivate(ip) -> 3
        else -> 4
    }

    /** 取某类接口的地址，按 [homeRank] 稳定排序。 */
    private fun qrIpsBy(list: List<Addr>, kind: Kind): List<String> =
        list.filter { it.kind == kind }.map { it.ip }.sortedBy { homeRank(it) }

    /**
     * Puts LAN addresses first, then OVERLAY addresses, each sorted by homeRank. CELL addresses
     * are used only when neither kind exists, so a cell address never sits beside a LAN or overlay
     * one. With two LAN and five overlay addresses and max 6, both LAN addresses and the first
     * four overlay addresses are kept.
     */
    fun qrIps(locals: List<Addr>, max: Int = MAX_ADDRS): List<String> {
        val lan = qrIpsBy(locals, Kind.LAN)
        val ov = qrIpsBy(locals, Kind.OVERLAY)
        val withReach = lan + ov
        val out = if (withReach.isNotEmpty()) withReach else qrIpsBy(locals, Kind.CELL)
        return out.distinct().take(max)
    }

    /**
     * Unlike qrIps, every kind is kept and the lists are deduplicated but not capped.
     */
    fun state(locals: List<Addr>): State = State(
        qrIpsBy(locals, Kind.LAN).distinct(),
        qrIpsBy(locals, Kind.OVERLAY).distinct(),
        qrIpsBy(locals, Kind.CELL).distinct(),
    )

    /** 一句话结论，给 UI / 报错提示用。 */
    fun summary(st: State): String {
        if (st.none) return ""
        if (st.onlyCell)
            return "仅移动数据 · 开启蒲公英等虚拟局域网后，其他设备才连得上本机"
        // Parts appear in LAN, overlay, cell order, and the cell part is a fixed label that never
        // lists its addresses.
        val parts = listOfNotNull(
            st.lan.takeIf { it.isNotEmpty() }?.let { "" + it.joinToString(" / ") },
            st.overlay.takeIf { it.isNotEmpty() }?.let { "" + it.joinToString(" / ") },
            st.cell.takeIf { it.isNotEmpty() }?.let { "" },
        )
        return parts.joinToString("")
    }

    // ---------- 候选排序 ----------

    /** 对端地址在本机的可达等级：0 同 LAN 段，1 同 OVERLAY 段，3 其它私网，4 其余。 */
    fun rank(ip: String, locals: List<Addr>): Int {
        // LAN subnets are checked before overlay subnets, so an address inside both gets 0, and
        // rank 2 is never returned.
        for (a in locals) if (a.kind == Kind.LAN && inRange(ip, a.ip, a.prefix)) return 0
        for (a in locals) if (a.kind == Kind.OVERLAY && inRange(ip, a.ip, a.prefix)) return 1
        // A private address outside every local LAN and overlay subnet falls to 3.
        if (isPrivate(ip)) return 3
        return 4
    }

    /** 候选 IP 排序：按 [rank]，同等级保持原顺序（稳定）。 */
    fun order(cands: List<String>, locals: List<Addr>): List<String> =
        cands.map { it.trim() }.filter { toLong(it) != null }.distinct()
            .withIndex()
            .sortedWith(compareBy({ rank(it.value, locals) }, { it.index }))
            .map { it.value }

    /** 候选可达标签。 */
    fun pathLabel(ip: String, locals: List<Addr>): String =
        when (rank(ip, locals)) {
            // Ranks 3 and 4 share the else branch.
            0 -> ""; 1 -> ""
            else -> ""
        }

    /** 对方是否在本机某个 LAN 段内。 */
    fun isLanPeer(ip: String, locals: List<Addr>): Boolean =
        locals.any { it.kind == Kind.LAN && inRange(ip, it.ip, it.prefix) }

    /** 是否单播回应 [ip]：其它私网源仅在本机有虚拟接口时回，其余都回。 */
    fun shouldUnicast(ip: String, locals: List<Addr>): Boolean =
        when (rank(ip, locals)) {
            0 -> true  // 同 LAN
            // This check looks only at whether any overlay interface exists, not whether its
            // subnet contains ip.
            3 -> locals.any { it.kind == Kind.OVERLAY }  // 其它私网：本机有虚拟接口才回
            else -> true  // 1 OVERLAY / 4 其余：总是回
        }

    /** 地址列表合并：主地址打头、过滤非法、去重、封顶；返回（首个, 其余）。 */
    fun mergeAddrs(primary: String, ips: List<String>, extra: List<String>, max: Int = MAX_ADDRS): Pair<String, List<String>> {
        // The primary address goes first, so it wins deduplication; if it is invalid, the next
        // valid address takes its place.
        val all = (listOf(primary) + ips + extra).filter { toLong(it) != null }.distinct()
        // When nothing is valid, the raw primary comes back with an empty rest. The rest is capped
        // at max-1, so max 6 keeps at most five extras.
        return (all.firstOrNull() ?: primary) to all.drop(1).take(max - 1)
    }

    /** 候选列表：主地址打头、过滤非法、去重，不截断。 */
    fun recAddrs(ip: String, ips: List<String>): List<String> =
        (listOf(ip) + ips).filter { toLong(it) != null }.distinct()

    // ---------- 配对链接 zalvoza://pair?... ----------

    private val LINK_RE = Regex("""lancast://pair\?([\x21-\x7E]+)""", RegexOption.IGNORE_CASE)
    private val ID_RE = Regex("")
    private val PIN_RE = Regex("")

    /**
     * URLEncoder writes spaces as '+' and a literal plus as %2B, so this replacement turns only
     * spaces into %20.
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** 拼配对链接，候选 IP 以逗号分隔。 */
    fun buildLink(id: String, name: String, pin: String, port: Int, ips: List<String>): String =
        "zalvoza://pair?v=2&id=$id${enc(name)}$pin&port=$port${ips.joinToString(",")}"

    /**
     * Splits the query into pairs and skips entries with no '=' or an empty key.
     */
    private fun parseQuery(qs: String): Map<String, String> {
        val out = HashMap<String, String>()
        for (kv in qs.split(*charArrayOf())) {
            val i = kv.indexOf('=')
            if (i > 0) {
                val k = kv.substring(0, i)
                val v = kv.substring(i + 1).let { s -> try {
                    // A malformed percent escape makes decoding throw, and the raw text is then
                    // kept.
                    URLDecoder.decode(s, "UTF-8")
                } catch (e: Exception) {
                    s
                } }
                // For a repeated key, the first value wins.
                if (!out.containsKey(k)) out[k] = v
            }
        }
        return out
    }

    /** 从文本里找第一个 zalvoza://pair 链接并解析；缺少必填段返回 null。 */
    fun parseLink(text: String): QrInfo? {
        // Only the first match is used, and the class allows printable ASCII without spaces, so
        // the query ends at whitespace or non-ASCII text.
        val m = LINK_RE.find(text) ?: return null
        val q = parseQuery(m.groupValues[1].trimEnd(*charArrayOf()))
        val id = q[""] ?: return null
        val pin = q[""] ?: return null
        if (!ID_RE.matches(id) || !PIN_RE.matches(pin)) return null  // 格式不对的链接不认
        // Addresses go through cleanIps with its default cap of 8, and a link left with no usable
        // address is rejected.
        val ips = cleanIps((q[""] ?: "").split(','))
        if (ips.isEmpty()) return null
        // A port that is missing, not a number or outside 1..65535 becomes DEFAULT_PORT, so
        // port=70000 gives 47800.
        val port = q["port"]?.toIntOrNull()?.takeIf { it in 1..65535 } ?: DEFAULT_PORT
        // The display name is cut to 64 characters.
        return QrInfo(id, (q[""] ?: "").take(64), pin, port, ips)
    }

    /** 连不上对方时的提示文案。 */
    fun unreachableHint(st: State, tried: List<String>): String =
        "连不上对方（试过 " + tried.joinToString("") + "" +
            if (st.none) "" else if (st.overlay.isNotEmpty()) "" else if (st.onlyCell)
                "本机现在只有移动数据，连不到别人的局域网。请先打开蒲公英（或 ZeroTier / Tailscale）并确认对方也在同一个虚拟网络里，或者改连和对方同一个 Wi-Fi。" else 
                "本机没有检测到虚拟局域网：两台设备不在同一个局域网时，请先在两边都登录蒲公英（或 ZeroTier / Tailscale）加入同一个虚拟网络，再重试。"

    /**
     * 并发探测各候选地址的端口能否连通（每个候选一个线程）。
     * all 为 false 时：排在前面的候选一通即返回；已有候选连通但更靠前的仍未出结果时，最多再等 graceMs。
     */
    fun probe(cands0: List<String>, port: Int, timeoutMs: Int = 2500, graceMs: Long = 350, all: Boolean = false): List<String> {
        // Invalid and duplicate candidates are dropped, and every index into res and socks follows
        // the order of c.
        val c = cands0.filter { toLong(it) != null }.distinct(); if (c.isEmpty()) return emptyList()
        // null means pending, and true or false is the finished result.
        val res = arrayOfNulls<Boolean>(c.size)
        // 保存引用，用于超时兜底关闭
        val socks = arrayOfNulls<Socket>(c.size)
        // The queue only wakes the waiting loop early, and its values are never read.
        val done = LinkedBlockingQueue<Int>()
        c.forEachIndexed { i, ip ->
            kotlin.concurrent.thread(isDaemon = true, name = "probe") {
                val s = Socket()
                // The socket is stored before connect, so the final cleanup can close it and abort
                // a connect that is still pending.
                synchronized(socks) { socks[i] = s }
                val ok = try {
                    s.connect(InetSocketAddress(ip, port), timeoutMs); true
                } catch (e: Exception) {
                    false
                }
                try {
                    s.close()
                } catch (e: Exception) {}
                synchronized(res) { res[i] = ok }
                done.offer(i)
            }
        }
        fun snap() = synchronized(res) { res.toList() }
        // The deadline allows 500 ms beyond the connect timeout for threads to report.
        val deadline = System.currentTimeMillis() + timeoutMs + 500
        var firstOk = 0L
        while (true) {
            val s = snap()
            val now = System.currentTimeMillis()
            // firstOk is only as precise as the 50 ms poll interval.
            if (firstOk == 0L && s.any { it == true }) firstOk = now
            if (s.isEmpty() || s.all { it != null }) break
            if (!all) {
                // This finds the first candidate not known to have failed; if it succeeded, every
                // earlier candidate failed. [false, true, null] stops here, but [null, true] keeps
                // waiting.
                if (s.firstOrNull { it != false } == true) break
                // If a later candidate succeeded at time t and an earlier one is still pending at
                // t+graceMs, the pending ones are given up.
                if (s.any { it == null } && firstOk != 0L && now - firstOk >= graceMs) break
            }
            if (now >= deadline) break  // 超时：把还没出结果的也算不通
            done.poll(50, TimeUnit.MILLISECONDS)
        }
        // The snapshot is taken before the sockets are closed, so a result still pending counts as
        // failed even if its thread records false afterwards.
        val s = snap()
        synchronized(socks) {
            for (sock in socks) {
                try {
                    sock?.close()
                } catch (e: Exception) {}
            }
        }   // 关掉超时残留 socket，释放资源
        // Reachable addresses are returned in candidate order, not completion order.
        return c.filterIndexed { i, _ -> s[i] == true }
    }
}
