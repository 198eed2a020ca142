/*
 * Encrypts, decrypts and validates LAN chat frames for one peer-to-peer session. Each side calls
 * genEphemeral, the two sides swap public hex strings and nonces, and deriveSession turns the ECDH
 * secret, the PIN and the nonces into a send key, a receive key and a short comparison code.
 * Outgoing JSON or raw bytes go through seal or sealBin with a strictly rising counter kept by the
 * caller. Incoming bytes go through open or openBin, which reject any counter not above the
 * caller's last accepted one. The decrypted JSON is then passed to sanitize, which rebuilds only
 * allowlisted, bounded fields into a Plain, and game payloads are rebuilt once more by
 * sanitizeGameData.
 */
package com.zalvoza.app

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * ZalvoZa LAN chat — crypto + inbound frame validation.
 *
 *  - P-256 (secp256r1) ECDH on a fresh ephemeral keypair per session.
 *  - The shared x-coordinate is HMAC-SHA256-extracted with the room PIN and the two handshake
 *    nonces, then expanded into one key per direction plus a 12-digit SAS.
 *  - AES-256-GCM, 96-bit IV = [4 zero bytes][8-byte big-endian counter], the counter also bound
 *    as AAD.
 *  - Replay guard on the counter (accept only ctr > last).
 */
object ChatCrypto {

    // ── Frame type bytes ───────────────────────────────────────────
    const val T_CHAT_KEY = 0x30
    const val T_CHAT_MSG = 0x31
    const val T_CHAT_VOICE = 0x32
    const val T_CHAT_VIDEO = 0x33

    // ── Bounds ─────────────────────────────────────────────────────
    const val MAX_TEXT = 20_000
    /**
     * Size ceiling in bytes for open, and the default ceiling for openBin, counted over the whole
     * frame including the 8-byte counter and the 16-byte tag.
     */
    const val MAX_FRAME = 262_144
    const val MAX_VIDEO_FRAME = 4 * 1024 * 1024

    // ── Identity validation ────────────────────────────────────────
    private val ID_RE = Regex("""^[0-9a-f]{8,32}$""")
    /**
     * Only gradient entries in sanitize are checked against this; the bubble color "c" is only
     * length-clipped.
     */
    private val COLOR_RE = Regex("""^#[0-9a-fA-F]{6}$""")
    /**
     * Lowercase only, so an uppercase hash is rejected by the avatar branches.
     */
    private val AV_HASH_RE = Regex("^[0-9a-f]{32}$")
    // Standard-base64 alphabet (with padding); anything outside this shape is rejected before decoding.
    private val B64_RE = Regex("^[A-Za-z0-9+/]*={0,2}$")
    // Avatar blob bounds.
    const val AV_MAX_BYTES = 30 * 1024 * 1024
    const val AV_CHUNK = 24 * 1024                 // bytes per avd frame → ≤32 KB base64
    /**
     * Ceiling division: (31_457_280 + 24_575) / 24_576 = 1280, so a full-size avatar needs at most
     * 1280 chunks, and "avd" frames with n above that are rejected.
     */
    const val AV_MAX_CHUNKS = (AV_MAX_BYTES + AV_CHUNK - 1) / AV_CHUNK
    /**
     * Two-color gradient substituted in sanitize when a sticker does not carry exactly two valid
     * colors.
     */
    val DEFAULT_BG = listOf("#fff3c4", "#ffd37a")

    // Game session ops carried by "gm" frames.
    private val GM_OPS = listOf("invite", "accept", "reject", "busy", "end")
    /**
     * Used only by the "sy" game op; the {1,80} bound also rejects an empty string.
     */
    private val SY_RE = Regex("^[0-9,]{1,80}$")  // short comma-separated number list

    /**
     * Masks each signed byte to 0..255 so negatives print as two lowercase digits, e.g. -1 becomes
     * "ff" and not "-1".
     */
    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /**
     * An odd-length input silently drops the last character, and a non-hex pair throws
     * NumberFormatException; decodePub calls validPub first so neither case reaches this from
     * there.
     */
    fun unhex(s: String): ByteArray = ByteArray(s.length / 2) {
        s.substring(it * 2, it * 2 + 2).toInt(16).toByte()
    }

    /**
     * A fresh Mac per call, so nothing is shared between threads here.
     */
    private fun hmac(key: ByteArray, msg: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(msg)

    // ── P-256 (secp256r1) curve parameters ─────────────────────────
    private val P = BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16)
    /**
     * B is the constant term of the curve equation checked in decodePub, and P is the field
     * modulus for both the range check and that equation.
     */
    private val B = BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16)
    /**
     * Resolved lazily on first use by decodePub and then reused for every peer key.
     */
    private val curve: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    /**
     * BigInteger.toByteArray is two's complement, so it may add a leading 0x00 sign byte (33
     * bytes) or be shorter than 32 bytes. Copying the last 32 bytes right-aligned gives a fixed
     * 32-byte big-endian value: 255 yields [0x00,0xff] and lands in out[30..31], while a 33-byte
     * result skips its sign byte.
     */
    private fun fixed32(v: BigInteger): ByteArray {
        val raw = v.toByteArray()
        val out = ByteArray(32)
        val len = minOf(raw.size, 32)
        System.arraycopy(raw, raw.size - len, out, 32 - len, len)
        return out
    }

    // ── Ephemeral keypair ──────────────────────────────────────────
    class Eph(val priv: PrivateKey, val pub: String)  // pub = "04" + x + y uncompressed hex

    /**
     * Called once per session; the private key stays in Eph and is only used by deriveSession,
     * while pub is the string sent to the peer.
     */
    fun genEphemeral(): Eph {
        val kpg = KeyPairGenerator.getInstance("EC")
        kpg.initialize(ECGenParameterSpec("secp256r1"), rnd)
        val kp = kpg.generateKeyPair()
        val w = (kp.public as ECPublicKey).w
        /**
         * 2 + 64 + 64 = 130 hex characters, exactly what validPub requires on the other side.
         */
        val pub = "04" + hex(fixed32(w.affineX)) + hex(fixed32(w.affineY))
        return Eph(kp.private, pub)
    }

    /**
     * Accepts only lowercase hex, so an uppercase key from the peer is refused even if it encodes
     * a valid point.
     */
    fun validPub(h: String): Boolean {
        // h is hex uncompressed; require 130 hex chars starting with 04.
        if (h.length != 130 || !h.startsWith("04")) return false
        for (c in h) if (c !in '0'..'9' && c !in 'a'..'f') return false
        return true
    }

    private fun decodePub(h: String): PublicKey {
        if (!validPub(h)) throw IllegalArgumentException("对方的密钥格式不对")
        // 130 hex characters decode to 65 bytes: byte 0 is the 0x04 prefix, bytes 1..32 are x and
        // bytes 33..64 are y.
        val buf = unhex(h)
        val x = BigInteger(1, buf.copyOfRange(1, 33))
        val y = BigInteger(1, buf.copyOfRange(33, 65))
        // Coordinates must lie in [0, P) before the curve equation is meaningful; signum 1 keeps
        // both non-negative.
        if (x >= P || y >= P) throw IllegalArgumentException("对方的密钥不在曲线上")
        // On-curve check: y² mod p == x³ − 3x + b (mod p).
        val lhs = y.multiply(y).mod(P)
        // Uses curve coefficient a = -3, hence the x·3 subtraction; a point failing this throws
        // before any key agreement runs.
        val rhs = x.multiply(x).multiply(x).subtract(x.multiply(BigInteger.valueOf(3))).add(B).mod(P)
        if (lhs != rhs) throw IllegalArgumentException("对方的密钥不在曲线上")
        val spec = ECPublicKeySpec(ECPoint(x, y), curve)
        return KeyFactory.getInstance("EC").generatePublic(spec)
    }

    // ── Session key derivation ─────────────────────────────────────
    // ikmSalt = bytes(serverNonce:clientNonce), ikm = bytes(pin); shared = ECDH x-coord.
    // ikm2 = HMAC(ikmSalt, shared || ikm); each derived value = HMAC(ikm2, info || 0x01).
    class Keys(val txKey: ByteArray, val rxKey: ByteArray, val sas: String)  // sas = "XXXX XXXX XXXX"

    /**
     * isClient must be opposite on the two peers and both must pass the same nonces and PIN;
     * otherwise the keys and the SAS will differ and every open will fail authentication.
     */
    fun deriveSession(
        eph: Eph, peerPub: String, isClient: Boolean, serverNonce: String, clientNonce: String, pin: String,
    ): Keys {
        val ka = KeyAgreement.getInstance("ECDH")
        ka.init(eph.priv)
        /**
         * decodePub throws IllegalArgumentException for a malformed or off-curve peer key, so no
         * secret is produced in that case.
         */
        ka.doPhase(decodePub(peerPub), true)
        var shared = ka.generateSecret()
        /**
         * Left-pads a shorter secret to 32 bytes so both sides feed identical bytes into the HMAC.
         */
        if (shared.size != 32) shared = fixed32(BigInteger(1, shared)) // defensive: left-pad to a 32-byte x

        // Both sides order the publics the same way: client's first, server's second.
        val cliPub = if (isClient) eph.pub else peerPub
        val srvPub = if (isClient) peerPub else eph.pub

        /**
         * The order server-nonce then client-nonce is fixed for both roles, so both peers build
         * the same salt.
         */
        val ikmSalt = "$serverNonce:$clientNonce".toByteArray()
        val ikm = pin.toByteArray()
        /**
         * The PIN is mixed in here, so peers with different PINs get different ikm2 and therefore
         * different keys and SAS.
         */
        val ikm2 = hmac(ikmSalt, shared + ikm)

        /**
         * The info string is "zalvoza-chat-v1 " + role + cliPub + " " + srvPub followed by byte
         * 0x01; role carries its own trailing space, giving e.g. "zalvoza-chat-v1 c2s 04ab…
         * 04cd…".
         */
        fun kdf(prk: ByteArray, first: String, second: String, role: String): ByteArray =
            hmac(prk, "zalvoza-chat-v1 $role$first $second".toByteArray() + byteArrayOf(0x01))

        /**
         * Both peers compute the same ck and sk because cliPub/srvPub are ordered by role, not by
         * which key is local.
         */
        val ck = kdf(ikm2, cliPub, srvPub, "c2s ")
        val sk = kdf(ikm2, cliPub, srvPub, "s2c ")

        // SAS = first 6 bytes of HMAC(ikm2, "zalvoza-chat-v1 sas" || 0x01) as a 12-digit value.
        val sasInfo = "zalvoza-chat-v1 sas".toByteArray()
        val sh = hmac(ikm2, sasInfo + byteArrayOf(0x01)).copyOf(6)
        /**
         * Six bytes give a value below 2^48, which is reduced mod 10^12 and zero-padded; a value
         * of 5 becomes "000000000005" and then "0000 0000 0005" below.
         */
        val n = BigInteger(1, sh).mod(BigInteger.TEN.pow(12)).toString().padStart(12, '0')
        val sas = n.chunked(4).joinToString(" ")

        // role symmetry: tx = (isClient?ck:sk), rx = opposite.
        return Keys(txKey = if (isClient) ck else sk, rxKey = if (isClient) sk else ck, sas = sas)
    }

    // ── Frame seal/open ────────────────────────────────────────────
    private fun ctrBytes(ctr: Long): ByteArray = ByteArray(8) { ((ctr ushr (8 * (7 - it))) and 0xff).toByte() }
    /**
     * The 12-byte GCM IV is fully determined by ctr, so each counter value must be used at most
     * once per key.
     */
    private fun ivOf(ctr: Long): ByteArray = ByteArray(4) + ctrBytes(ctr) // [4 zero][8 big-endian ctr]

    /** seal one chat JSON object → binary frame [ctr 8 BE][AES-GCM ct||tag]. */
    fun seal(key: ByteArray, ctr: Long, obj: JSONObject): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ivOf(ctr)))
        c.updateAAD(ctrBytes(ctr))
        return ctrBytes(ctr) + c.doFinal(obj.toString().toByteArray(Charsets.UTF_8))
    }

    class Opened(val ctr: Long, val obj: JSONObject)
    /** open a binary frame; throws on bad length, counter, replay or authentication failure. */
    fun open(key: ByteArray, buf: ByteArray, lastCtr: Long): Opened {
        /**
         * The minimum of 26 bytes is 8 counter + 16 tag + 2 plaintext bytes, the size of the
         * smallest JSON object "{}".
         */
        if (buf.size < 8 + 16 + 2 || buf.size > MAX_FRAME) throw IllegalArgumentException("消息长度不对")
        var ctr = 0L
        /**
         * Rebuilds the big-endian counter; if the top bit is set the Long goes negative and is
         * rejected on the next line.
         */
        for (i in 0 until 8) ctr = (ctr shl 8) or (buf[i].toLong() and 0xff)
        /**
         * Bounds the counter to 0..2^53−1.
         */
        if (ctr < 0 || ctr > 9_007_199_254_740_991L) throw IllegalArgumentException("计数器越界")
        /**
         * open does not record the counter; the caller must store the returned ctr as the new
         * lastCtr, or replays will be accepted.
         */
        if (ctr <= lastCtr) throw IllegalArgumentException("重复或过期的消息") // replay/reorder guard
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ivOf(ctr)))
        c.updateAAD(ctrBytes(ctr))
        val plain = c.doFinal(buf, 8, buf.size - 8) // AEADBadTagException on tamper
        /**
         * Throws JSONException if the authenticated plaintext is not a JSON object; fields are not
         * validated until sanitize.
         */
        val obj = JSONObject(String(plain, Charsets.UTF_8))
        return Opened(ctr, obj)
    }

    /** seal a raw binary envelope (voice): returns [ctr 8 BE][ct||tag]. */
    fun sealBin(key: ByteArray, ctr: Long, plain: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ivOf(ctr)))
        c.updateAAD(ctrBytes(ctr))
        return ctrBytes(ctr) + c.doFinal(plain)
    }

    class OpenedBin(val ctr: Long, val buf: ByteArray)
    /** open a binary envelope, returning the RAW plaintext bytes (not JSON). */
    fun openBin(key: ByteArray, buf: ByteArray, lastCtr: Long, maxLen: Int = MAX_FRAME): OpenedBin {
        /**
         * The minimum of 25 bytes is 8 counter + 16 tag + 1 plaintext byte; maxLen lets the upper
         * bound differ from MAX_FRAME for larger payloads.
         */
        if (buf.size < 16 + 9 || buf.size > maxLen) throw IllegalArgumentException("消息长度不对")
        var ctr = 0L
        for (i in 0 until 8) ctr = (ctr shl 8) or (buf[i].toLong() and 0xff)
        if (ctr < 0 || ctr > 9_007_199_254_740_991L) throw IllegalArgumentException("计数器越界")
        if (ctr <= lastCtr) throw IllegalArgumentException("重复或过期的消息")
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, ivOf(ctr)))
        c.updateAAD(ctrBytes(ctr))
        /**
         * Returns the raw plaintext with no parsing; as in open, the caller advances its lastCtr
         * from the returned ctr.
         */
        return OpenedBin(ctr, c.doFinal(buf, 8, buf.size - 8))
    }

    // ── Game data allowlist: every field is re-validated here and unknown keys are dropped. ────────
    private fun sanitizeGameDataInt(obj: JSONObject, key: String, min: Int, max: Int): Int? {
        val raw = obj.opt(key)
        // JSON parser types whole numbers as Int/Long; anything out of [min,max] or non-numeric rejects.
        val n = when (raw) { is Int -> raw.toLong(); is Long -> raw; else -> return null }
        if (n < min || n > max) return null
        return n.toInt()
    }

    fun sanitizeGameData(d: JSONObject): JSONObject? {
        // Each branch builds a new object with only the listed keys, so extra fields sent by the
        // peer never pass through.
        return when (d.optString("k", "")) {
            "ng" -> {
                val t = sanitizeGameDataInt(d, "t", 1, 2) ?: return null
                val g = sanitizeGameDataInt(d, "g", 0, 1_000_000) ?: return null
                JSONObject().put("k", "ng").put("t", t).put("g", g)
            }
            "st" -> {
                // Full rebuilt state. m: list of [v,s,c] triples, each range-checked.
                val mIn = d.optJSONArray("m") ?: return null
                // 225 entries matches a 15×15 grid, the span of the 0..14 coordinate range used
                // for v and s.
                if (mIn.length() > 225) return null
                val mOut = org.json.JSONArray()
                for (i in 0 until mIn.length()) {
                    val a = mIn.optJSONArray(i) ?: return null
                    if (a.length() != 3) return null
                    // Re-wrap each element as a plain JSONObject key so the int helper can read it.
                    val v = sanitizeGameDataInt(JSONObject().put("v", a.opt(0)), "v", 0, 14) ?: return null
                    val s = sanitizeGameDataInt(JSONObject().put("v", a.opt(1)), "v", 0, 14) ?: return null
                    val c = sanitizeGameDataInt(JSONObject().put("v", a.opt(2)), "v", 1, 2) ?: return null
                    mOut.put(org.json.JSONArray().put(v).put(s).put(c))
                }
                val g  = sanitizeGameDataInt(d, "g", 0, 1_000_000) ?: return null
                val t  = sanitizeGameDataInt(d, "t", 1, 2) ?: return null
                // Any nonzero "o" becomes 1 and a missing one becomes 0, so this field never
                // causes rejection.
                val o  = if (d.optInt("o", 0) != 0) 1 else 0
                val w  = sanitizeGameDataInt(d, "w", 0, 2) ?: return null
                val sa = sanitizeGameDataInt(d, "a", 0, 100_000) ?: return null
                val sb = sanitizeGameDataInt(d, "b", 0, 100_000) ?: return null
                // Unlike g, t, w, a and b, the fields u, f and r are optional: a missing or
                // out-of-range value becomes 0 instead of rejecting the whole state.
                JSONObject().put("k", "st").put("g", g).put("m", mOut).put("t", t).put("o", o)
                    .put("w", w).put("a", sa).put("b", sb)
                    .put("u", sanitizeGameDataInt(d, "u", 0, 2) ?: 0)
                    .put("f", sanitizeGameDataInt(d, "f", 0, 2) ?: 0)
                    .put("r", sanitizeGameDataInt(d, "r", 0, 2) ?: 0)
            }
            "mv" -> {
                val x = sanitizeGameDataInt(d, "x", 0, 14) ?: return null
                val y = sanitizeGameDataInt(d, "y", 0, 14) ?: return null
                val n = sanitizeGameDataInt(d, "n", 0, 225) ?: return null
                JSONObject().put("k", "mv").put("x", x).put("y", y).put("n", n)
            }
            "fa", "fn", "fc" -> JSONObject().put("k", d.optString("k"))
            "fr", "ua", "ur" -> {
                val n = sanitizeGameDataInt(d, "n", 0, 225) ?: return null
                JSONObject().put("k", d.optString("k")).put("n", n)
            }
            "rs" -> JSONObject().put("k", "rs")
            "sr", "sa", "sc", "sn" -> JSONObject().put("k", d.optString("k"))
            "uc", "un" -> JSONObject().put("k", d.optString("k"))
            "ch" -> {
                // Length-bounded plain text.
                val x = clip(d.optString("x", ""), 200)
                // Whitespace-only chat text is rejected rather than sent as an empty message.
                if (x.isBlank()) null else JSONObject().put("k", "ch").put("x", x)
            }
            "sy" -> {
                val s = d.optString("s", "")
                if (SY_RE.matches(s)) JSONObject().put("k", "sy").put("s", s) else null
            }
            else -> null
        }
    }

    // ── Inbound frame sanitize ──
    // Truncates s to at most n code points.
    fun clip(s: String, n: Int): String = if (s.codePointCount(0, s.length) <= n) s else s.substring(0, s.offsetByCodePoints(0, n))

    /** Parsed, validated inbound chat frame — a discriminated sum type. */
    class Plain(
        val t: String,
        val id: String = "",          // m / s / a / d / da / hi
        val ts: Long = 0,             // m / s
        val x: String = "",           // m (text) / bio (bio text) / clip
        val e: String = "",           // s (emoji)
        val c: String = "",           // s (bubble color)
        val bg: List<String> = emptyList(), // s (gradient)
        val name: String = "",        // hi
        val op: String = "",          // vc / gm
        val vid: Boolean = false,     // vc
        val gid: String = "",         // gm session id
        val side: Int = 1,            // gm
        val turn: Int = 1,            // gm
        val d: JSONObject? = null,    // gm g-op: the whitelisted game-data envelope
        val h: String = "", val i: Int = 0, val n: Int = 0, val b: ByteArray = ByteArray(0), // avh / avd / avr
    )

    /** sanitize — returns null for anything invalid. Timestamps are clamped to ≤ now + 24h;
     *  negative ones become now. */
    fun sanitize(o: JSONObject, now: Long): Plain? {
        // A missing or unknown "t" falls to else and yields null, so the caller must drop the
        // frame.
        return when (o.optString("t", "")) {
            "a" -> if (ID_RE.matches(o.optString("id", ""))) Plain(t = "a", id = o.optString("id", "")) else null
            "d" -> if (ID_RE.matches(o.optString("id", ""))) Plain(t = "d", id = o.optString("id", "")) else null
            "da" -> if (ID_RE.matches(o.optString("id", ""))) Plain(t = "da", id = o.optString("id", "")) else null
            "hi" -> Plain(t = "hi", id = clip(o.optString("id", ""), 64), name = clip(o.optString("name", ""), 64))
            "m" -> {
                val id = o.optString("id", ""); if (!ID_RE.matches(id)) return null
                // Missing ts becomes now; with now = 1000 a ts of -5 becomes 1000, and any ts
                // above now + 86_400_000 is clamped to that.
                val ts = o.optLong("ts", now).let { if (it < 0) now else minOf(it, now + 24 * 60 * 60 * 1000L) }
                val x = clip(o.optString("x", ""), MAX_TEXT)
                if (x.isBlank()) null else Plain(t = "m", id = id, ts = ts, x = x)
            }
            "s" -> {
                val id = o.optString("id", ""); if (!ID_RE.matches(id)) return null
                val ts = o.optLong("ts", now).let { if (it < 0) now else minOf(it, now + 24 * 60 * 60 * 1000L) }
                // Sticker emoji/color are length-bounded; the gradient falls back to DEFAULT_BG if malformed.
                val em = clip(o.optString("e", ""), 16)
                val co = clip(o.optString("c", ""), 16)
                if (em.isEmpty()) null else {
                    val bgArr = o.optJSONArray("bg")
                    val bg = mutableListOf<String>()
                    // Invalid colors are skipped rather than rejected, and the loop stops once two
                    // valid ones are collected.
                    if (bgArr != null) for (i in 0 until bgArr.length()) {
                        val s = bgArr.optString(i, "")
                        if (COLOR_RE.matches(s)) bg.add(s); if (bg.size >= 2) break
                    }
                    val gradient = if (bg.size == 2) bg else DEFAULT_BG
                    Plain(t = "s", id = id, ts = ts, e = em, c = co, bg = gradient)
                }
            }
            "bio" -> {
                // Bio — length-bounded plain text; trimmed; only bio text is carried.
                val x = clip(o.optString("x", "").trim(), 200)
                // An empty bio is still returned, unlike "m" and "clip".
                Plain(t = "bio", x = x)
            }
            "clip" -> {
                // Clipboard — length-bounded plain text. Only text is carried.
                val x = clip(o.optString("x", ""), 32000)
                if (x.isNotEmpty()) Plain(t = "clip", x = x) else null
            }
            "vc" -> {
                // vid defaults to false when absent.
                val op = o.optString("op", ""); if (op in listOf("invite", "accept", "reject", "busy", "end"))
                    Plain(t = "vc", op = op, vid = o.optBoolean("vid", false)) else null
            }
            "gm" -> {
                val gid = o.optString("gid", ""); if (!ID_RE.matches(gid)) return null
                val op = o.optString("op", "")
                if (op in GM_OPS) {
                    // Any side or turn value other than 2, including missing, becomes 1.
                    val side = if (o.optInt("side", 1) == 2) 2 else 1
                    val turn = if (o.optInt("turn", 1) == 2) 2 else 1
                    Plain(t = "gm", op = op, gid = gid, side = side, turn = turn)
                } else if (op == "g") {
                    // g-op carries the whitelisted game payload.
                    val gd = o.optJSONObject("d") ?: return null
                    // The frame is rejected if the nested game payload fails its own allowlist.
                    val dd = sanitizeGameData(gd) ?: return null
                    Plain(t = "gm", op = "g", gid = gid, d = dd)
                } else null
            }
            // Avatar blob transfer: hash/index/total validated inline here.
            "avh" -> { val h = o.optString("h", ""); if (h.isEmpty() || AV_HASH_RE.matches(h)) Plain(t = "avh", h = h) else null }
            "avr" -> { val h = o.optString("h", ""); if (AV_HASH_RE.matches(h)) Plain(t = "avr", h = h) else null }
            "avd" -> {
                val h = o.optString("h", ""); val i = o.optInt("i", -1); val n = o.optInt("n", 0); val b64 = o.optString("b", "")
                // i is a zero-based chunk index, so i must fall in 0..n-1 and n in
                // 1..AV_MAX_CHUNKS.
                if (!AV_HASH_RE.matches(h) || n < 1 || n > AV_MAX_CHUNKS || i < 0 || i >= n) return null
                // A full 24 KiB chunk encodes to 32,768 base64 characters, within this bound; the
                // regex screens the alphabet and padding before decoding.
                if (b64.isEmpty() || b64.length > 32_772 || !B64_RE.matches(b64)) return null
                // The decoder still throws on a length not a multiple of four, which becomes null
                // rather than an exception.
                val bin = try { Base64.getDecoder().decode(b64) } catch (e: Exception) { return null }
                Plain(t = "avd", h = h, i = i, n = n, b = bin)
            }
            else -> null
        }
    }

    /**
     * Shared SecureRandom used by genEphemeral and newMsgId.
     */
    private val rnd = SecureRandom()
    /**
     * Eight random bytes give 16 lowercase hex characters, which satisfies ID_RE on the receiving
     * side.
     */
    fun newMsgId(): String { val b = ByteArray(8); rnd.nextBytes(b); return hex(b) }
}
