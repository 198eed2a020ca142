/*
 * Reads one frame: a 16-byte big-endian header (two unsigned type bytes, a length at offset 4, a
 * long at offset 8), then the payload.
 */
package com.zalvoza.app

import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer

/** Blocking framed read; call on a worker thread. Throws IOException on EOF / bad frame. */
fun readPkt(din: DataInputStream): Pkt {
    val h = ByteArray(16)
    din.readFully(h)
    val bb = ByteBuffer.wrap(h)
    val len = bb.getInt(4)
    // The length is checked before allocating, so a corrupt header cannot request a huge buffer.
    if (len < 0 || len > 67_108_864) throw IOException("bad length")
    val data = ByteArray(len)
    din.readFully(data)
    return Pkt(
        bb.get(0).toInt() and 0xFF, bb.get(1).toInt() and 0xFF, bb.getLong(8), data,
    )
}
