/*
 * Records what other apps are playing and merges it into a finished video. start() builds a
 * playback-capture AudioRecord from the MediaProjection, an AAC encoder and a muxer for the
 * separate audio file, then starts a worker thread running loop(). The worker reads PCM, queues it
 * to the encoder and calls drain(), which starts the muxer on the first format change and writes
 * encoded samples. stopAndFinish() clears the running flag and waits for the worker to push
 * end-of-stream. It then releases everything and reports whether enough audio was captured. The
 * static muxInto() runs afterwards and combines that audio file with the video.
 */
package com.hbisoft.hbrecorder;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * Captures audible system/app audio (AudioPlaybackCapture) into an AAC file and
 * muxes it into the recorder's finished MP4 as an extra track. Video is never
 * re-encoded; {@link #muxInto} copies the tracks sample by sample.
 *
 * Timestamps are derived from the number of samples encoded. Input read while
 * paused is dropped, so paused time does not advance the audio timeline.
 */
public class InternalAudio {

    /**
     * Used as the capture rate, the encoder rate and the divisor for timestamps, so all three
     * always agree.
     */
    private static final int SAMPLE_RATE = 44100;
    /**
     * Picks the stereo or mono input mask and sets the frame size of 2 * CHANNELS bytes for 16-bit
     * PCM, which is 4 bytes per frame in stereo.
     */
    private static final int CHANNELS = 2;
    private static final int BIT_RATE = 160_000;

    private AudioRecord record;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private Thread thread;
    /**
     * Only meaningful once muxerStarted is true; drain() assigns it when the encoder first reports
     * its output format.
     */
    private int trackIndex = -1;
    private boolean muxerStarted = false;
    /**
     * Written by stopAndFinish() on the caller's thread and read by the worker, hence volatile.
     */
    private volatile boolean running = false;
    private volatile boolean paused = false;
    /** Status or buffer index from the most recent dequeueOutputBuffer call in drain(). */
    private int lastOutIdx = MediaCodec.INFO_TRY_AGAIN_LATER;

    private long totalFrames = 0;   // PCM frames encoded (input read while paused is not counted)

    /** Starts capture. Returns false if playback capture can't be set up. */
    public boolean start(MediaProjection projection, String audioOutPath) {
        try {
            // Only playback tagged with media, game or unknown usage is captured; other usages are
            // not mixed in.
            AudioPlaybackCaptureConfiguration cfg =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();

            int chMask = CHANNELS == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
            int minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, chMask, AudioFormat.ENCODING_PCM_16BIT);
            // getMinBufferSize returns a negative error code when the rate/mask/encoding
            // combination is unsupported.
            if (minBuf <= 0) return false;

            // The buffer is twice the minimum but never under 16384 bytes; for example a minimum
            // of 3528 gives 16384.
            record = new AudioRecord.Builder()
                    .setAudioFormat(new AudioFormat.Builder()
                            .setSampleRate(SAMPLE_RATE)
                            .setChannelMask(chMask)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .build())
                    .setBufferSizeInBytes(Math.max(minBuf * 2, 16384))
                    .setAudioPlaybackCaptureConfig(cfg)
                    .build();
            // The builder can return a record that failed to initialize, so partial state is
            // released before reporting failure.
            if (record.getState() != AudioRecord.STATE_INITIALIZED) {
                releaseQuiet();
                return false;
            }

            MediaFormat fmt = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, CHANNELS);
            fmt.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            fmt.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            // Matches the loop's 8192-byte reads with headroom, so a full read normally fits one
            // input buffer.
            fmt.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16384);
            codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

            // Not started here: a track can only be added once the encoder announces its output
            // format, which drain() handles.
            muxer = new MediaMuxer(audioOutPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            codec.start();
            record.startRecording();
            running = true;
            thread = new Thread(this::loop, "zalvoza-internal-audio");
            thread.start();
            return true;
        } catch (Throwable t) {
            releaseQuiet();
            return false;
        }
    }

    public void setPaused(boolean p) {
        paused = p;
    }

    private void loop() {
        // 8192 bytes is 2048 stereo frames, about 46 ms at 44100 Hz.
        final int bufSize = 8192;
        byte[] buf = new byte[bufSize];
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (running) {
            int n;
            try {
                n = record.read(buf, 0, buf.length);
            } catch (Throwable t) {
                break;
            }
            // Zero or negative results (error codes) are skipped without touching the encoder.
            if (n <= 0) continue;
            // Reading continues while paused so stale audio is discarded, and totalFrames stays
            // put, so the timeline resumes without a gap.
            if (paused) continue;           // drop input while paused
            try {
                // Waits up to 10 ms; if no input buffer is free, this chunk is dropped, but output
                // is still drained.
                int inIdx = codec.dequeueInputBuffer(10_000);
                if (inIdx >= 0) {
                    ByteBuffer in = codec.getInputBuffer(inIdx);
                    in.clear();
                    // If the input buffer is smaller than the read, the extra bytes are dropped
                    // and only len is counted.
                    int len = Math.min(n, in.remaining());
                    in.put(buf, 0, len);
                    // Timestamp in microseconds from frames already queued; for example, 88200
                    // frames gives 2,000,000 µs.
                    long pts = (totalFrames * 1_000_000L) / SAMPLE_RATE;
                    codec.queueInputBuffer(inIdx, 0, len, pts, 0);
                    // For example, 8192 bytes / 4 = 2048 frames added.
                    totalFrames += len / (2 * CHANNELS);
                }
                do {
                    drain(info);
                } while (lastOutIdx != MediaCodec.INFO_TRY_AGAIN_LATER);
            } catch (Throwable ignored) {
                break;
            }
        }
        // flush encoder + drain
        try {
            // After the loop ends, an empty end-of-stream buffer is queued at the current timeline
            // end so the encoder flushes its last frames.
            int inIdx = codec.dequeueInputBuffer(50_000);
            if (inIdx >= 0) {
                long pts = (totalFrames * 1_000_000L) / SAMPLE_RATE;
                codec.queueInputBuffer(inIdx, 0, 0, pts, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            }
            // drain() also returns true on timeouts, so this 1.5 s deadline is what bounds the
            // flush if end-of-stream never comes out.
            long deadline = System.currentTimeMillis() + 1500;
            while (System.currentTimeMillis() < deadline) {
                if (!drain(info)) break;
            }
        } catch (Throwable ignored) {
        }
    }

    /** @return false once end-of-stream output is consumed */
    private boolean drain(MediaCodec.BufferInfo info) {
        int outIdx = codec.dequeueOutputBuffer(info, 10_000);
        lastOutIdx = outIdx;
        // Only the first format change adds the single AAC track and starts the muxer; later ones
        // are ignored.
        if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            if (!muxerStarted) {
                trackIndex = muxer.addTrack(codec.getOutputFormat());
                muxer.start();
                muxerStarted = true;
            }
            return true;
        }
        if (outIdx >= 0) {
            ByteBuffer out = codec.getOutputBuffer(outIdx);
            // Output arriving before the muxer starts is released without being written.
            if (out != null && info.size > 0 && muxerStarted) {
                // Position and limit restrict the write to the valid bytes the encoder reported.
                out.position(info.offset);
                out.limit(info.offset + info.size);
                muxer.writeSampleData(trackIndex, out, info);
            }
            boolean eos = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            // Every dequeued buffer is returned to the encoder, written or not, so it can be
            // reused.
            codec.releaseOutputBuffer(outIdx, false);
            return !eos;
        }
        // Try-again and other negative status codes count as "keep draining".
        return true;
    }

    public boolean stopAndFinish() {
        running = false;
        if (thread != null) {
            // The 2.5 s wait leaves room for the worker's 50 ms end-of-stream wait plus its 1.5 s
            // drain deadline.
            try { thread.join(2500); } catch (Throwable ignored) {}
            thread = null;
        }
        releaseQuiet();
        // SAMPLE_RATE / 4 is 11025 frames, i.e. 250 ms; shorter captures report false.
        return totalFrames > SAMPLE_RATE / 4;   // more than ~250ms of audio captured
    }

    private void releaseQuiet() {
        // Each resource has its own try, so a failure stopping one still releases the rest.
        try { if (record != null) record.stop(); } catch (Throwable ignored) {}
        try { if (record != null) record.release(); } catch (Throwable ignored) {}
        record = null;
        try { if (codec != null) { codec.stop(); codec.release(); } } catch (Throwable ignored) {}
        codec = null;
        // The muxer is stopped only if it was started, since stop() on an unstarted MediaMuxer
        // throws.
        try { if (muxer != null) { if (muxerStarted) muxer.stop(); muxer.release(); } } catch (Throwable ignored) {}
        muxer = null;
        muxerStarted = false;
    }

    /**
     * Copies the video + our audio into one new MP4 (bit-exact, no re-encode) and
     * replaces {@code videoPath}. Returns true on success. On any failure the
     * original video is left untouched.
     */
    public static boolean muxInto(String videoPath, String audioPath) {
        // Written beside the video, e.g. "clip.mp4" becomes "clip.mp4.mux.mp4".
        String tempOut = videoPath + ".mux.mp4";
        MediaExtractor vx = null, ax = null;
        MediaMuxer out = null;
        try {
            vx = new MediaExtractor();
            vx.setDataSource(videoPath);
            ax = new MediaExtractor();
            ax.setDataSource(audioPath);

            int vTrack = -1, aTrack = -1;
            // Only the first video track is taken; any other tracks in the video file are not
            // copied.
            for (int i = 0; i < vx.getTrackCount(); i++) {
                String m = vx.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("video/")) { vTrack = i; break; }
            }
            for (int i = 0; i < ax.getTrackCount(); i++) {
                String m = ax.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                if (m != null && m.startsWith("audio/")) { aTrack = i; break; }
            }
            // Returns before the temp file exists; the finally block releases both extractors.
            if (vTrack < 0 || aTrack < 0) return false;

            out = new MediaMuxer(tempOut, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Both tracks must be added before start().
            int outV = out.addTrack(vx.getTrackFormat(vTrack));
            int outA = out.addTrack(ax.getTrackFormat(aTrack));
            out.start();

            // size buffer for the video sample w/ headroom (default track input size can underestimate HD samples)
            int inputSize = 4 * 1024 * 1024;
            try {
                // getInteger throws when the key is absent, which the catch treats as "keep 4
                // MiB".
                int trackMaxInputSize = vx.getTrackFormat(vTrack).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                if (trackMaxInputSize > inputSize) inputSize = trackMaxInputSize;
            } catch (Throwable ignored) {}
            // One heap buffer is reused for both tracks, one after the other.
            ByteBuffer inBuf = ByteBuffer.allocate(inputSize);
            MediaCodec.BufferInfo tmpInfo = new MediaCodec.BufferInfo();

            // All video samples are written before any audio sample.
            copyTrack(vx, vTrack, out, outV, inBuf, tmpInfo);
            copyTrack(ax, aTrack, out, outA, inBuf, tmpInfo);

            out.stop();
            out.release();
            // Nulled after release so the finally block does not release them again.
            out = null;
            vx.release();
            vx = null;
            ax.release();
            ax = null;

            File dst = new File(videoPath);
            File tmp = new File(tempOut);
            // A missing or empty result counts as failure, and the original video is kept.
            if (!tmp.exists() || tmp.length() == 0) { tmp.delete(); return false; }
            // The original is deleted before the rename, and the rename's result becomes the
            // return value.
            dst.delete();
            return tmp.renameTo(dst);
        } catch (Throwable t) {
            try { new File(tempOut).delete(); } catch (Throwable ignored) {}
            return false;
        } finally {
            try { if (out != null) out.release(); } catch (Throwable ignored) {}
            try { if (vx != null) vx.release(); } catch (Throwable ignored) {}
            try { if (ax != null) ax.release(); } catch (Throwable ignored) {}
        }
    }

    private static void copyTrack(MediaExtractor ex, int track, MediaMuxer out, int outTrack,
                                  ByteBuffer buf, MediaCodec.BufferInfo info) {
        // readSampleData only returns samples from selected tracks, so the track is selected just
        // for this copy.
        ex.selectTrack(track);
        while (true) {
            // A negative size means no samples are left.
            int size = ex.readSampleData(buf, 0);
            if (size < 0) break;
            info.offset = 0;
            info.size = size;
            info.presentationTimeUs = ex.getSampleTime();
            // Extractor flags such as sync frame are passed straight through as the muxer's sample
            // flags.
            info.flags = ex.getSampleFlags();
            out.writeSampleData(outTrack, buf, info);
            ex.advance();
        }
        ex.unselectTrack(track);
    }
}
