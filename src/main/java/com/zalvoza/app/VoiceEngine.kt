/*
 * Captures 48 kHz mono audio on one thread and hands each complete 480-sample frame to onFrame,
 * while a second thread takes frames fed in through play() and writes them to an AudioTrack.
 * start() switches to communication mode, opens capture through PcmCapture (attaching AEC/NS to
 * each new record session), then builds the output track, trying float first and falling back to
 * 16 bit. The volatile dead flag is the stop signal both worker threads poll. The playback queue
 * q, with queued and primed, is guarded by q itself, and start() and stop() are synchronized on
 * the engine.
 */
package com.zalvoza.app

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import java.util.ArrayDeque

/**
 * 语音引擎：48 kHz 单声道采集，每凑满一帧（24 bit 值域）交给 onFrame；
 * 收到的帧经 play() 入队，由播放线程写入 AudioTrack。
 * 运行期间把音频切到通话模式，并尽量挂上 AEC/NS。
 */
class VoiceEngine(private val onFrame: (IntArray) -> Unit) {
  companion object {
    /** 单帧样本数：480 = 10ms @48k */
    private const val FRAME = 480
  }
  private var rec: AudioRecord? = null          // null == 已停
  private var track: AudioTrack? = null
  @Volatile private var dead = false            // 已 stop()：不再打开任何资源
  private var aec: AcousticEchoCanceler? = null
  private var ns: NoiseSuppressor? = null
  /**
   * Set only once the mode switch has been made, so leaveCommMode restores state at most once per
   * enter.
   */
  private var commOn = false
  /**
   * Saved by enterCommMode and put back by leaveCommMode; prevSpeaker is only used below API 31.
   */
  private var prevMode = AudioManager.MODE_NORMAL
  private var prevSpeaker = false

  // 跨线程播放队列（样本帧，s24 值域）+ 起放门闸；以 q 为锁
  private val q = ArrayDeque<IntArray>()
  /**
   * Always equals the total length of the arrays in q; play(), the playback thread and stop() keep
   * it in step.
   */
  private var queued = 0                        // 队列中的样本数
  /**
   * Once set, playback dequeues until q runs empty, then clears it so buffering starts over.
   */
  private var primed = false
  /** 凑够多少样本才开始播放（6 帧 = 60ms） */
  private val target = 2880
  /** 队列样本上限（40 帧 = 400ms）：超出时丢最旧的帧，降回 target */
  private val maxQueued = 19200
  private var capThread: Thread? = null
  private var playThread: Thread? = null

  /**
   * 开麦并启动采集/播放线程。stop() 之后调用不做任何事；
   * 若创建期间 stop() 已执行，则释放刚建的资源后返回。
   */
  @Synchronized fun start() {
    if (dead) return
    val am = Link.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    enterCommMode(am)
    val capture = try {
      // PcmCapture calls the first lambda with an encoding to build a record and the second with
      // each record built.
      PcmCapture.open({ enc ->
        val minBuf = PcmCapture.minBuf(VoiceCall.RATE, AudioFormat.CHANNEL_IN_MONO, enc)
        // With 4-byte samples the buffer is at least 480 × 4 × 4 = 7680 bytes, or the minimum size
        // if that is larger.
        AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, VoiceCall.RATE, AudioFormat.CHANNEL_IN_MONO, enc,
          maxOf(minBuf, FRAME * 4 * PcmCapture.bytesPerSample(enc)))
      }) { record ->
        // 每次建好 AudioRecord 都先放旧效果件，再按新的 session 挂上
        releaseAecNs()
        attachAecNs(record.audioSessionId)
      }
    } catch (e: Exception) {
      // The mode is restored before rethrowing so a failed start does not leave the device in
      // communication mode.
      leaveCommMode()
      throw IllegalStateException("无法打开麦克风（没有授权，或被其他应用占用，或设备不支持 48 kHz 单声道采集）："
          + e.message)
    }
    val rec = capture.rec
    var floatOk = true
    val trk = try {
      newTrack(AudioFormat.ENCODING_PCM_FLOAT, VoiceCall.RATE, FRAME)
    } catch (e: Exception) {
      // 不支持 float 播放时退到 16 bit
      floatOk = false
      try {
        newTrack(AudioFormat.ENCODING_PCM_16BIT, VoiceCall.RATE, FRAME)
      } catch (e1: Throwable) {
        // If no track can be built, the record, effects and mode are undone and the 16-bit error
        // is rethrown.
        try { rec.stop() } catch (_: Exception) {}; rec.release()
        releaseAecNs(); leaveCommMode()
        throw e1
      }
    }
    // 创建期间 stop() 已执行：字段尚未赋值，stop() 清不到这些资源，须在此自行释放
    if (dead) {
      try { rec.stop() } catch (_: Exception) {}; rec.release(); trk.release()
      releaseAecNs(); leaveCommMode()
      return
    }
    // The fields are set only after every resource exists, so stop() never sees half of them.
    this.rec = rec
    this.track = trk
    // 采集或播放退到 16 bit 时提示用户
    if (!capture.isFloat || !floatOk) {
      val what = when {
        !capture.isFloat && !floatOk -> "麦克风和扬声器"
        !capture.isFloat -> "麦克风"
        else -> "扬声器"
      }
      Link.status("语音：此设备的${what}不支持 float，已用 16 bit 兜底（传输仍是 24 bit）")
    }
    trk.play()
    // 采集线程：读满一帧即交给 onFrame
    val capThr = Thread {
      while (!dead) {
        // A fresh array is made per frame, so a buffer already passed to onFrame is never
        // overwritten by a later read.
        val buf = IntArray(FRAME); var got = 0
        // 一次 read 可能不足一帧，逐块累积直到凑满
        while (got < FRAME && !dead) {
          val n = capture.readS24(buf, got, FRAME - got)
          // Only capture ends here; playback keeps running until dead is set.
          if (n < 0) return@Thread        // 读取出错，结束采集
          got += n
        }
        // got is short of FRAME only when dead cut a frame off, and that partial frame is dropped.
        if (got == FRAME) onFrame(buf)
      }
    }.apply { name = "voice-cap"; isDaemon = true; priority = Thread.NORM_PRIORITY + 5 }
    capThr.start()
    capThread = capThr
    // 播放线程：阻塞 write 控制节拍；队列攒够 target 才开始出队，空了则写静音
    val playThr = Thread {
      val silentF = FloatArray(FRAME)        // float 静音帧
      val cvtF = FloatArray(FRAME)
      val silentS = ShortArray(FRAME)        // 16 bit 静音帧
      val cvtS = ShortArray(FRAME)
      while (!dead) {
        val fr = synchronized(q) {
          // Example: with 2000 samples queued nothing is taken and silence is written; when queued
          // reaches 2880, primed is set and frames drain one per write.
          if (!primed && queued >= target) primed = true
          // An empty queue while primed clears primed, so an underrun goes back to buffering
          // instead of playing frames one at a time.
          if (primed) q.pollFirst()?.also { queued -= it.size } ?: run { primed = false; null } else null
        }
        // Frames longer than 480 samples are cut to 480; shorter ones are written at their own
        // length.
        val n = if (fr == null) FRAME else minOf(fr.size, FRAME)
        val written = if (floatOk) {
          val out = if (fr == null) silentF else {
            // 8388608 is 2^23, the 24-bit full scale, so -8388608 maps to -1.0.
            for (i in 0 until n) cvtF[i] = fr[i] / 8388608f     // s24 → [-1, 1)
            cvtF
          }
          // The blocking write paces this loop at the playback rate, about 10 ms per full frame.
          trk.write(out, 0, n, AudioTrack.WRITE_BLOCKING)
        } else {
          val out = if (fr == null) silentS else {
            for (i in 0 until n) cvtS[i] = Pcm24.s24ToS16(fr[i])
            cvtS
          }
          trk.write(out, 0, n, AudioTrack.WRITE_BLOCKING)
        }
        // A negative result is an AudioTrack error code and ends the playback thread.
        if (written < 0) return@Thread
      }
    }.apply { name = "voice-play"; isDaemon = true; priority = Thread.NORM_PRIORITY + 5 }
    playThr.start()
    playThread = playThr
  }

  // 释放已挂的 AEC/NS，吞掉释放时的异常
  private fun releaseAecNs() {
    // Nulling the fields stops stop() from releasing the same effects again.
    runCatching { aec?.release() }.onFailure {}; runCatching { ns?.release() }.onFailure {}; aec = null; ns = null
  }

  // 建单声道流式 AudioTrack；不支持或初始化失败时抛出
  private fun newTrack(enc: Int, rate: Int, frame: Int): AudioTrack {
    val minOut = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO, enc)
    // getMinBufferSize reports failure as a non-positive code.
    if (minOut <= 0) throw IllegalStateException("不支持 ${rate}Hz 单声道播放（错误码 $minOut）")
    return AudioTrack.Builder()
      .setAudioAttributes(AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
      .setAudioFormat(AudioFormat.Builder().setEncoding(enc).setSampleRate(rate)
        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
      .setBufferSizeInBytes(maxOf(minOut, frame * 4 * PcmCapture.bytesPerSample(enc)))
      .setTransferMode(AudioTrack.MODE_STREAM)
      .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY).build().also {
        // The builder can return a track that did not initialize, so it is released here rather
        // than handed back.
        if (it.state != AudioTrack.STATE_INITIALIZED) { it.release(); throw IllegalStateException(
          "AudioTrack 初始化失败") }
      }
  }

  // 进入通话模式：记下原模式/外放状态，切到 MODE_IN_COMMUNICATION 并选择输出设备
  private fun enterCommMode(am: AudioManager) {
    try {
      prevMode = am.getMode(); prevSpeaker = am.isSpeakerphoneOn()
      am.mode = AudioManager.MODE_IN_COMMUNICATION
      commOn = true
      // 接了耳机/蓝牙就保留系统路由，否则改用外放
      val outs = am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
      val headset = outs.any {
        it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
          || it.type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it.type == AudioDeviceInfo.TYPE_WIRED_HEADSET
          || it.type == AudioDeviceInfo.TYPE_USB_HEADSET
      }
      // The chosen route is passed to VoiceCall.st: speaker on unless a headset-type output is
      // present.
      VoiceCall.st.speakerOn = !headset
      // Android 12+ 用 setCommunicationDevice（setSpeakerphoneOn 在 31 已废弃）
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // With a headset present on API 31+, the communication device is left to the system.
        if (!headset) {
          val spk = outs.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
          if (spk != null) am.setCommunicationDevice(spk)
        }
      } else {
        @Suppress("DEPRECATION") run { am.isSpeakerphoneOn = !headset }
      }
    } catch (_: Exception) {}
  }

  /** 通话中切外放/听筒（on=true 外放） */
  fun setSpeaker(on: Boolean) {
    try {
      val am = Link.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // Does nothing unless the engine is currently in communication mode.
      if (!commOn) return
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        // 找不到对应设备时，切听筒则清除指定设备
        val t = if (on) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
        val dev = am.availableCommunicationDevices.firstOrNull { it.type == t }
        if (dev != null) am.setCommunicationDevice(dev)
        else if (!on) am.clearCommunicationDevice()
      } else @Suppress("DEPRECATION") run { am.isSpeakerphoneOn = on }
    } catch (_: Exception) {}
  }

  // 恢复进入前的音频模式（与 enterCommMode 配对）
  private fun leaveCommMode() {
    if (!commOn) return
    commOn = false
    try {
      val am = Link.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      // On API 31+ the device chosen earlier is cleared instead of restoring prevSpeaker.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice()
      else @Suppress("DEPRECATION") run { am.isSpeakerphoneOn = prevSpeaker }
      am.mode = prevMode
    } catch (_: Exception) {}
  }

  // 在采集 session 上挂回声消除（AEC）和噪声抑制（NS）；挂不上不影响采集
  private fun attachAecNs(session: Int) {
    try {
      if (AcousticEchoCanceler.isAvailable()) {
        val canceler = AcousticEchoCanceler.create(session)
        // create can return null, in which case the field is left null.
        canceler?.setEnabled(true)
        aec = canceler
      }
    } catch (_: Throwable) {}
    try {
      if (NoiseSuppressor.isAvailable()) {
        val suppressor = NoiseSuppressor.create(session)
        suppressor?.setEnabled(true)
        ns = suppressor
      }
    } catch (_: Throwable) {}
  }

  /** 入队一帧待播。样本数超过 maxQueued 时丢最旧的帧，降回 target。 */
  fun play(s: IntArray) = synchronized(q) {
    q.addLast(s); queued += s.size
    // Example: 40 frames of 480 queued (19200), adding one gives 19680 > 19200, so the oldest
    // frames are dropped until 2880 samples (6 frames) are left.
    if (queued > maxQueued) while (queued > target && q.isNotEmpty()) queued -= q.pollFirst()!!.size
  }

  /** 停采集/停播放/释放设备/恢复音频模式。 */
  @Synchronized fun stop() {
    // Set first so both worker loops see it and leave.
    dead = true
    try { rec?.stop() } catch (_: Exception) {}
    try { capThread?.join(300) } catch (_: Exception) {}   // 先等采集线程退出
    try { playThread?.join(300) } catch (_: Exception) {}  // 再等播放线程退出
    // Released only after the joins, giving the capture thread up to 300 ms to leave its read
    // loop.
    try { rec?.release() } catch (_: Exception) {}
    // Pause and flush drop any audio still buffered in the track before it is released.
    try { track?.pause(); track?.flush(); track?.release() } catch (_: Exception) {}
    try { aec?.release() } catch (_: Throwable) {}
    try { ns?.release() } catch (_: Throwable) {}
    aec = null; ns = null
    leaveCommMode()
    rec = null; track = null
    synchronized(q) { q.clear(); queued = 0 }
  }
}
