/*
 * Losslessly encodes packed-int frames as only the 64×64 tiles that changed, and rebuilds frames
 * from those payloads. encode marks changed tiles, groups tile rows into at most eight stripes,
 * and packs and raw-deflates each stripe that has a change on the caller's executor. It then joins
 * the results behind a version byte and a stripe count. Decoder keeps the accumulated frame in px,
 * inflates stripes in parallel and patches only the tiles whose bitmap bit is set, so encoder and
 * decoder must agree on w, h and frame order.
 */
package com.zalvoza.app

import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Future
import java.util.zip.Deflater
import java.util.zip.Inflater
import kotlin.math.min

/** 分条 raw+Deflate 的无损图像编解码。
 *  按 64px 瓦片做差分：只发变化的瓦片。
 *    载荷：ver=1 | stripeCount | 条带…
 *    条带：r0:u16 | rowCount:u16 | compLen:u32 | Deflate(条带tile位图 + ΣtileW·tileH·3 像素字节) */
object LosslessCodec {
    const val TILE = 64
    /**
     * Keeps the stripe count within the single count byte of the payload header and bounds the
     * parallel work per frame.
     */
    private const val MAX_STRIPES = 8
    private const val LEVEL = 1  // deflate 压缩级别
    const val VER = 1

    /**
     * Rounds up, so a partial edge tile counts: w=1080 gives 17 tiles, the last one 56 px wide.
     */
    fun tilesX(w: Int) = (w + TILE - 1) / TILE
    fun tilesY(h: Int) = (h + TILE - 1) / TILE

    /**
     * Splits ty tile rows into contiguous [start,end) ranges of equal step, with a shorter last
     * range. ty=17 gives step 3 and only six ranges, [0,3) through [15,17). ty=5 gives five
     * one-row ranges.
     */
    private fun stripeRanges(ty: Int): List<IntArray> {
        val n = min(ty, MAX_STRIPES)
        val step = (ty + n - 1) / n
        val out = ArrayList<IntArray>()
        var r0 = 0
        while (r0 < ty) { out += intArrayOf(r0, min(ty, r0 + step)); r0 += step }
        return out
    }

    /** cur/prev 为 w·h 的打包像素。逐像素按整值比较，瓦片内任一像素不同即判为变化。 */
    fun diffTiles(cur: IntArray, prev: IntArray?, w: Int, h: Int, full: Boolean): BooleanArray {
        val tx = tilesX(w); val ty = tilesY(h)
        val ch = BooleanArray(tx * ty)
        // A forced full frame or a missing previous frame marks every tile changed without
        // comparing any pixels.
        if (full || prev == null) { java.util.Arrays.fill(ch, true); return ch }
        for (ty0 in 0 until ty) {
            val y0 = ty0 * TILE; val y1 = min(h, y0 + TILE)
            for (y in y0 until y1) {
                val row = y * w
                for (tx0 in 0 until tx) {
                    val t = ty0 * tx + tx0
                    // Once a tile is marked, its remaining rows are skipped; the break below only
                    // leaves the tile's span in the current row.
                    if (ch[t]) continue
                    val x0 = tx0 * TILE; val x1 = min(w, x0 + TILE)
                    for (x in x0 + row until x1 + row) {
                        if (cur[x] != prev[x]) { ch[t] = true; break }
                    }
                }
            }
        }
        return ch
    }

    private fun deflate(raw: ByteArray, len: Int): ByteArray {
        val d = Deflater(LEVEL, true)
        try {
            d.setInput(raw, 0, len); d.finish()
            // Nowrap deflate (no zlib header or checksum) matches Inflater(true) in the decoder.
            // The buffer starts at half the input plus slack and doubles whenever deflate fills
            // it.
            var out = ByteArray(maxOf(256, len / 2 + 64))
            var n = 0
            while (!d.finished()) {
                if (n == out.size) out = out.copyOf(out.size * 2)
                n += d.deflate(out, n, out.size - n)
            }
            return out.copyOf(n)
        } finally { d.end() }
    }

    /** cur/prev 为 w·h 打包像素（0xAARRGGBB）。null = 没有变化的瓦片。
     *  在返回的数组前部**预留** `reserve` 字节，调用方可就地填写前缀、避免再拷一份载荷。 */
    fun encode(
        cur: IntArray, prev: IntArray?, w: Int, h: Int, full: Boolean, pool: ExecutorService,
        reserve: Int = 0,
    ): ByteArray? {
        val tx = tilesX(w)
        val ch = diffTiles(cur, prev, w, h, full)
        data class Job(val st: IntArray, val f: Future<ByteArray>)
        val jobs = ArrayList<Job>()
        for (st in stripeRanges(tilesY(h))) {
            val (r0, r1) = st
            var any = false
            // Stripes with no changed tile are left out of the payload, so the decoder leaves
            // their rows untouched.
            for (r in r0 until r1) for (c in 0 until tx) if (ch[r * tx + c]) { any = true; break }
            if (!any) continue
            // Results are collected in submission order, so stripes appear in the payload top to
            // bottom; a failing task surfaces from get as an ExecutionException.
            jobs += Job(st, pool.submit(Callable { packStripe(cur, ch, w, h, r0, r1) }))
        }
        if (jobs.isEmpty()) return null
        // Total size is reserve, plus 2 header bytes, plus 8 header bytes and the compressed data
        // for each stripe. With reserve 4 and stripes of 100 and 50 bytes, that is 4+2+108+58 =
        // 172.
        val comps = ArrayList<ByteArray>(); var total = reserve + 2
        for (j in jobs) { val c = j.f.get(); comps += c; total += 8 + c.size }
        val out = ByteArray(total); var p = reserve
        out[p++] = VER.toByte(); out[p++] = jobs.size.toByte()   // 填调用方预留位后的版本、条带数
        for ((i, j) in jobs.withIndex()) {
            val (r0, r1) = j.st; val c = comps[i]
            putU16(out, p, r0); putU16(out, p + 2, r1 - r0); putU32(out, p + 4, c.size)
            System.arraycopy(c, 0, out, p + 8, c.size); p += 8 + c.size
        }
        return out   // 恰好 total 字节，前 reserve 字节留作载荷前缀
    }

    private fun packStripe(cur: IntArray, ch: BooleanArray, w: Int, h: Int, r0: Int, r1: Int): ByteArray {
        val tx = tilesX(w)
        // The bitmap holds one bit for every tile in the stripe, changed or not, in row-major
        // order with bit 0 of each byte first. For example, 3 rows of 17 tiles need (51+7)/8 = 7
        // bytes.
        val bmLen = ((r1 - r0) * tx + 7) / 8
        var dl = 0
        for (r in r0 until r1) for (c in 0 until tx) if (ch[r * tx + c]) {
            // Edge tiles are clipped to the frame, so the buffer size is exact, and the decoder
            // checks the tile data against the same clipped size.
            dl += min(TILE, w - c * TILE) * min(TILE, h - r * TILE) * 3
        }
        val raw = ByteArray(bmLen + dl)
        var bi = 0; var p = bmLen
        for (r in r0 until r1) for (c in 0 until tx) {
            if (ch[r * tx + c]) {
                raw[bi shr 3] = (raw[bi shr 3].toInt() or (1 shl (bi and 7))).toByte()
                val x0 = c * TILE; val x1 = min(w, x0 + TILE)
                val y0 = r * TILE; val y1 = min(h, y0 + TILE)
                for (y in y0 until y1) {
                    val row = y * w
                    for (x in row + x0 until row + x1) {
                        val v = cur[x]
                        // Stores the low three bytes of each int, least significant first, and
                        // drops the top byte.
                        raw[p] = v.toByte(); raw[p + 1] = (v shr 8).toByte(); raw[p + 2] = (v shr 16).toByte()
                        p += 3
                    }
                }
            }
            bi++
        }
        return deflate(raw, raw.size)
    }

    /**
     * Header integers are big-endian; u16 and u32 below read them back, with u32 returned as a
     * non-negative Long.
     */
    private fun putU16(b: ByteArray, o: Int, v: Int) { b[o] = (v shr 8).toByte(); b[o + 1] = v.toByte() }
    private fun putU32(b: ByteArray, o: Int, v: Int) {
        b[o] = (v ushr 24).toByte(); b[o + 1] = (v ushr 16).toByte()
        b[o + 2] = (v ushr 8).toByte(); b[o + 3] = v.toByte()
    }
    private fun u16(b: ByteArray, o: Int) = (b[o].toInt() and 0xff shl 8) or (b[o + 1].toInt() and 0xff)
    private fun u32(b: ByteArray, o: Int): Long =
        ((b[o].toLong() and 0xffL) shl 24) or ((b[o + 1].toLong() and 0xffL) shl 16) or
        ((b[o + 2].toLong() and 0xffL) shl 8) or (b[o + 3].toLong() and 0xffL)

    /** 持有积累后的帧，逐载荷就地修补。 */
    class Decoder(val w: Int, val h: Int) {
        val px = IntArray(w * h) { 0xFF000000.toInt() }
        // Set only after an apply completes; until then apply accepts only full payloads.
        var started = false
            private set

        private class Stripe(val r0: Int, val rows: Int, val comp: ByteArray, val off: Int, val len: Int)

        /** apply 就地写入 px，返回本次改动的行范围 [top,bot)。 */
        fun apply(payload: ByteArray, full: Boolean, pool: ExecutorService): IntArray {
            val tx = tilesX(w); val ty = tilesY(h)
            if (!started && !full) throw IllegalStateException("need full frame")
            var p = 0
            if (payload.size < 2 || payload[p].toInt() != VER) throw IllegalArgumentException("bad ver")
            p++
            val sc = payload[p++].toInt() and 0xff
            if (sc < 1) throw IllegalArgumentException("bad stripes")
            val stripes = ArrayList<Stripe>(sc)
            repeat(sc) {
                if (p + 8 > payload.size) throw IllegalArgumentException("truncated")
                val r0 = u16(payload, p); val rows = u16(payload, p + 2); p += 4
                val cl = u32(payload, p); p += 4
                // Every stripe header is checked against the tile grid and the remaining bytes
                // before anything is inflated, so a bad header leaves px unchanged.
                if (rows == 0 || r0 + rows > ty || cl < 0 || p + cl > payload.size) throw IllegalArgumentException("bad stripe")
                stripes += Stripe(r0, rows, payload, p, cl.toInt()); p += cl.toInt()
            }

            data class Job(val st: Stripe, val f: Future<ByteArray>)
            val jobs = stripes.map { st ->
                Job(st, pool.submit(Callable { inflate(st, tx) }))
            }
            // 先等全部条带解压完，再写入 px
            val raws = jobs.map { it.f.get() }
            var top = h; var bot = 0
            for ((i, j) in jobs.withIndex()) {
                val raw = raws[i]
                val st = j.st
                var off = (st.rows * tx + 7) / 8
                if (raw.size < off) throw IllegalArgumentException("short stripe")
                var bi = 0
                for (r in st.r0 until st.r0 + st.rows) for (c in 0 until tx) {
                    if ((raw[bi shr 3].toInt() and (1 shl (bi and 7))) != 0) {
                        val x0 = c * TILE; val x1 = min(w, x0 + TILE)
                        val y0 = r * TILE; val y1 = min(h, y0 + TILE)
                        val need = (x1 - x0) * (y1 - y0) * 3
                        if (off + need > raw.size) throw IllegalArgumentException("short tile data")
                        for (y in y0 until y1) {
                            val row = y * w
                            for (x in row + x0 until row + x1) {
                                // px 以不透明打包为 0xAARRGGBB。
                                px[x] = (0xFF shl 24) or
                                        ((raw[off].toInt() and 0xff) shl 16) or
                                        ((raw[off + 1].toInt() and 0xff) shl 8) or
                                        (raw[off + 2].toInt() and 0xff)
                                off += 3
                            }
                        }
                        if (y0 < top) top = y0
                        if (y1 > bot) bot = y1
                    }
                    bi++
                }
                // The data must end exactly after the last set tile. A throw here or in the loop
                // above leaves tiles already written in px and started unchanged.
                if (off != raw.size) throw IllegalArgumentException("stripe size mismatch")
            }
            started = true
            /**
             * If no bit is set, top stays h and bot stays 0, so min gives the empty range [0,0). A
             * single changed tile in tile row 2 gives [128,192), with the bottom clipped to h at
             * the frame edge.
             */
            return intArrayOf(min(top, bot), bot)
        }

        private fun inflate(st: Stripe, tx: Int): ByteArray {
            // Upper bound on the inflated size: the bitmap plus every pixel row the stripe covers,
            // clipped to h, at w·3 bytes. For tx=17, three rows and w=1080, that is 7 + 192·3240 =
            // 622087; the extra byte in out lets an oversized stream be detected.
            val rawMax = (tx * st.rows + 7) / 8 + (min(h, (st.r0 + st.rows) * TILE) - st.r0 * TILE) * w * 3
            val inf = Inflater(true)
            try {
                inf.setInput(st.comp, st.off, st.len)
                val out = ByteArray(rawMax + 1); var n = 0
                while (!inf.finished()) {
                    val got = inf.inflate(out, n, out.size - n)
                    n += got
                    if (n > rawMax) throw IllegalArgumentException("stripe too large")
                    // No progress while the inflater needs input or a dictionary means the stream
                    // ended early, and throwing here keeps the loop from spinning forever.
                    if (got == 0 && (inf.needsInput() || inf.needsDictionary()))
                        throw IllegalArgumentException("truncated deflate")
                }
                return out.copyOf(n)
            } finally { inf.end() }
        }
    }
}
