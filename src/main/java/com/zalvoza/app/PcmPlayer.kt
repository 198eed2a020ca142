/*
 * Plays a stream of raw PCM byte chunks through an AudioTrack: push places chunks on a queue, and
 * a daemon worker thread drains that queue into the track. config must run before push does
 * anything. It stops any earlier track, builds one for the given rate, channels and format, and
 * starts the worker. "s24" chunks (3-byte little-endian samples) are played as 16-bit through
 * Pcm24. A shared byte counter tracks how much audio is queued, and it drives both the start-up
 * prebuffer and the dropping of old chunks.
 */
package com.zalvoza.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import kotlin.math.max

class PcmPlayer {
    private var track: AudioTrack? = null
    private var worker: Thread? = null
    @Volatile private var running = false
    private val q = LinkedBlockingQueue<ByteArray>()
    private val queued = AtomicInteger(0)
    private val gen = AtomicInteger(0)
    /**
     * Bytes per second of the current format; the default of 48000 Hz stereo 16-bit gives 192000.
     */
    private var bps = 48000 * 2 * 2
    private var isFloat = false
    private var isS24 = false

    @Synchronized
    fun config(rate: Int, ch: Int, fmt: String) {
        stop()
        // "f32" selects float; "s24" arrives as 3 bytes a sample and is played as 16-bit; anything else is 16-bit.
        isFloat = (fmt == "f32")
        isS24 = (fmt == "s24")
        val enc = if (isFloat) AudioFormat.ENCODING_PCM_FLOAT else AudioFormat.ENCODING_PCM_16BIT
        bps = rate * ch * (if (isFloat) 4 else if (isS24) 3 else 2)
        val chMask = if (ch == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        val minBuf = AudioTrack.getMinBufferSize(rate, chMask, enc)
        // The buffer holds at least 40 ms of audio, e.g. 7680 bytes at the default format, or the
        // platform minimum if that is larger.
        track = AudioTrack.Builder()
            .setAudioAttributes(AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE).build())
            .setAudioFormat(AudioFormat.Builder().setEncoding(enc).setSampleRate(rate).setChannelMask(chMask).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(max(minBuf, (bps * 0.04).toInt()))
            .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
            .build()
        val t = track!!
        val g = gen.incrementAndGet()
        running = true
        worker = thread(name = "pcm-out", isDaemon = true) {
            try {
                // Prebuffer: play starts only once 40 ms of bytes is queued, or when stop clears
                // running.
                while (running && gen.get() == g && queued.get() < bps * 0.04) Thread.sleep(5)
                t.play()
                while (running && gen.get() == g) {
                    val b = q.poll(100, TimeUnit.MILLISECONDS) ?: continue
                    queued.addAndGet(-b.size)
                    if (isFloat) {
                        // Each chunk is read as little-endian floats, and bytes past a multiple of
                        // four are ignored.
                        val n = b.size / 4
                        val f = FloatArray(n)
                        ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
                            .asFloatBuffer().get(f)
                        t.write(f, 0, n, AudioTrack.WRITE_BLOCKING)
                    } else if (isS24) {
                        val o = ByteArray(b.size / 3 * 2)
                        for (i in 0 until b.size / 3) {
                            val v = Pcm24.s24ToS16(Pcm24.readS24(b, i * 3)).toInt()
                            o[i * 2] = v.toByte(); o[i * 2 + 1] = (v shr 8).toByte()
                        }
                        t.write(o, 0, o.size)
                    } else {
                        t.write(b, 0, b.size)
                    }
                }
            } catch (_: Exception) { }
        }
    }

    fun push(b: ByteArray) {
        if (!running) return
        q.offer(b)
        val qd = queued.addAndGet(b.size)
        // Past 200 ms queued (38400 bytes at the default format), the oldest chunks are dropped
        // until at most 80 ms (15360 bytes) remain, which keeps latency bounded.
        if (qd > bps * 0.20) {
            while (queued.get() > bps * 0.08) {
                val old = q.poll() ?: break
                queued.addAndGet(-old.size)
            }
        }
    }

    @Synchronized
    fun stop() {
        // The worker notices this within one 100 ms poll and exits; stop does not wait for it.
        running = false
        val t = track
        track = null
        try { t?.stop() } catch (_: Exception) { }
        try { t?.release() } catch (_: Exception) { }
        q.clear(); queued.set(0)
    }
}
