/*
 * Classifies a payload by parsing its leading scheme by hand and, for http/https, its authority.
 * classify trims the text, schemeOf validates the scheme, and parseWebLink splits the authority
 * into userinfo, host and port, checking each with a helper. Any failed check yields null, which
 * classify turns into PlainText, so a malformed web link is never reported as WebLink. The object
 * holds no state.
 */
package com.telvonex.app.tools.qrcode.logic

/**
 * 识别二维码载荷属于**哪一类内容**，并判定其中的 Web 链接是否安全可打开。
 *
 * 仅放行 `http`/`https` 且 host 形态合法（域名 / IPv4 / 方括号 IPv6）的链接。
 * 其它有效 URI scheme（`tel:`、`mailto:` 等）单独归类为 [ContentKind.OtherScheme]。
 *
 * 纯逻辑，与 Android 无关。
 */
object LinkSafety {

    /** 一个 URI scheme（字母开头、其后仅含字母/数字/`+`/`.`/`-`）的最大长度。 */
    private const val MAX_SCHEME_LENGTH = 32

    /** host 名的最大长度。 */
    private const val MAX_HOST_LENGTH = 253

    /** 端口的最大合法值。 */
    private const val MAX_PORT = 65535

    /**
     * 把二维码载荷归类为 [ContentKind]。
     *
     * 分类规则（按优先级）：
     *  1. 开头是合法 URI scheme：
     *     - `http`/`https` → [ContentKind.WebLink]（host 形态不合法则降级为 [ContentKind.PlainText]）；
     *     - 其它 scheme → [ContentKind.OtherScheme]；
     *  2. 其余（无 scheme、或像 `foo:bar` 但不构成合法 scheme）→ [ContentKind.PlainText]。
     *
     * 解析完全基于 RFC 3986 语法手工实现，不调用任何网络/系统解析 API。
     */
    fun classify(raw: String): ContentKind {
        val text = raw.trim()
        // Whitespace-only input is empty after trimming and counts as plain text.
        if (text.isEmpty()) return ContentKind.PlainText
        val scheme = schemeOf(text) ?: return ContentKind.PlainText
        val lower = scheme.lowercase()
        return when (lower) {
            "http", "https" ->
                parseWebLink(text, scheme.length, lower) ?: ContentKind.PlainText
            else -> ContentKind.OtherScheme(lower)
        }
    }

    /** 仅当 [raw] 是可安全打开的 [ContentKind.WebLink] 时返回 true。 */
    fun isOpenableWebLink(raw: String): Boolean = classify(raw) is ContentKind.WebLink

    /**
     * 解析开头的 URI scheme（RFC 3986）。
     * scheme = ALPHA *( ALPHA / DIGIT / "+" / "-" / "." )，且由冒号直接终结。
     * 要求至少为 2 个字符。
     */
    private fun schemeOf(text: String): String? {
        val colon = text.indexOf(':')
        // The colon index equals the scheme length, so a single-letter scheme is rejected
        // ("C:\dir" stays plain text), and so is one longer than 32 characters.
        if (colon < 2 || colon > MAX_SCHEME_LENGTH) return null
        // 冒号后必须紧跟一个非空白字符。
        if (colon + 1 >= text.length || text[colon + 1].isWhitespace()) return null
        if (!text[0].isAsciiLetter()) return null
        for (i in 1 until colon) {
            val c = text[i]
            // Any other character before the colon, such as the space in "my note:x", disqualifies
            // the scheme.
            val ok = c.isAsciiLetter() || c in '0'..'9' || c == '+' || c == '.' || c == '-'
            if (!ok) return null
        }
        return text.substring(0, colon)
    }

    /**
     * 当 scheme 为 http/https 时，校验剩余部分是否构成合法的 `//authority[...]` 并提取 host。
     * authority = [ userinfo "@" ] host [ ":" port ]。
     *
     * @param schemeLength scheme 的长度（即冒号的下标）。
     * @param lowerScheme scheme 的小写形式。
     * @return 合法则返回带 host 与 userInfo 标记的 [ContentKind.WebLink]，否则 null。
     */
    private fun parseWebLink(text: String, schemeLength: Int, lowerScheme: String): ContentKind.WebLink? {
        // 载荷中任何空白或控制字符都视为不可打开。包含 FORMAT（如 Unicode 双向控制字符
        // U+202E），它们在视觉上不可见却能乱序展示，易被用于伪装链接。
        if (text.any { it.isWhitespace() || it.isISOControl() || it.category == CharCategory.FORMAT }) return null
        val afterColon = text.substring(schemeLength + 1)
        // Without the double slash, "http:example.com" is rejected.
        if (!afterColon.startsWith("//")) return null
        val rest = afterColon.substring(2)

        // authority 在第一个路径/查询/片段分隔符处终止。
        val authorityEnd = rest.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val authority = if (authorityEnd < 0) rest else rest.substring(0, authorityEnd)
        if (authority.isEmpty()) return null

        val at = authority.lastIndexOf('@')
        val hasUserInfo = at >= 0
        val hostPort = if (hasUserInfo) authority.substring(at + 1) else authority

        val host: String
        val portPart: String
        if (hostPort.startsWith("[")) {
            // For "[::1]:8080" the host is "[::1]" and portPart is ":8080".
            val end = hostPort.indexOf(']')
            if (end < 0) return null
            host = hostPort.substring(0, end + 1)
            portPart = hostPort.substring(end + 1)
            if (!isValidIpv6Literal(host)) return null
        } else {
            // Only the first colon splits host from port; "a.com:80:90" leaves ":80:90", which
            // fails the port check because of the second colon.
            val colon = hostPort.indexOf(':')
            host = if (colon >= 0) hostPort.substring(0, colon) else hostPort
            portPart = if (colon >= 0) hostPort.substring(colon) else ""
            if (!isValidHostName(host)) return null
        }
        if (!isValidPortPart(portPart)) return null

        // 保留 scheme 之后的原文（路径/查询/片段不变），仅把 scheme 规整为小写。
        val originalAfterScheme = text.substring(schemeLength)
        return ContentKind.WebLink(
            url = lowerScheme + originalAfterScheme,
            host = host.lowercase(),
            hasUserInfo = hasUserInfo,
        )
    }

    /** 域名或 IPv4：非空、不超长、不以点开头、不含连续点，且仅含字母/数字/连字符/点/下划线。 */
    private fun isValidHostName(host: String): Boolean {
        if (host.isEmpty() || host.length > MAX_HOST_LENGTH) return false
        // ".a.com" and "a..com" are rejected here.
        if (host.startsWith(".") || host.contains("..")) return false
        for (c in host) {
            // isLetterOrDigit also accepts non-ASCII letters, so a host such as "例子.com" passes.
            if (!(c.isLetterOrDigit() || c == '-' || c == '.' || c == '_')) return false
        }
        return true
    }

    /**
     * 方括号 IPv6 字面量：必须形如 `[addr]`，内部至少含一个冒号、且仅含十六进制/冒号/点，
     * 拒绝 `[example.com]` 之类。
     *
     * zone id（如 `[fe80::1%eth0]`，含 `%`）一律不放行。
     */
    private fun isValidIpv6Literal(host: String): Boolean {
        // The minimum length of 4 still admits "[::]".
        if (host.length < 4 || !host.startsWith("[") || !host.endsWith("]")) return false
        val inner = host.substring(1, host.length - 1)
        // Requiring a colon rejects bracketed names such as "[example.com]" and bare numbers such
        // as "[1234]".
        if (!inner.contains(':')) return false
        for (c in inner) {
            val ok = c in '0'..'9' || c in 'a'..'f' || c in 'A'..'F' ||
                c == ':' || c == '.'
            if (!ok) return false
        }
        return true
    }

    /** 端口部分：要么为空，要么形如 `:`+1..5 位数字（可缺省），且数值在 [0, 65535]。 */
    private fun isValidPortPart(portPart: String): Boolean {
        if (portPart.isEmpty()) return true
        if (!portPart.startsWith(":")) return false
        val digits = portPart.substring(1)
        // "host:" with an empty port is accepted.
        if (digits.isEmpty()) return true
        // At most five digits keeps toInt from overflowing; "99999" parses and is then rejected as
        // above 65535.
        if (digits.length > 5) return false
        for (c in digits) if (c !in '0'..'9') return false
        return digits.toInt() <= MAX_PORT
    }

    /** 是否为 ASCII 字母（scheme 首字符 / 后续字符均须满足）。 */
    private fun Char.isAsciiLetter(): Boolean = this in 'a'..'z' || this in 'A'..'Z'
}
