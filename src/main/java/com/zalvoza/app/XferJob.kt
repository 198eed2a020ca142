/*
 * Per-transfer control flags, volatile so that a cancel or timeout set on one thread is seen by
 * the transfer loop.
 */
package com.zalvoza.app

import android.os.SystemClock
import java.net.Socket

/** 一条传输的控制状态：取消/完成/超时标志、当前 socket 与最近活动时间 */
class XferJob {
  @Volatile var cancelled = false
  @Volatile var socket: Socket? = null
  /** 是否已进入数据阶段 */
  @Volatile var inData = false
  /** 是否因超时结束 */
  @Volatile var timedOut = false
  /** 是否已结束 */
  @Volatile var finished = false
  /** 最近活动时间（单调时钟） */
  @Volatile var lastAct = SystemClock.elapsedRealtime()
}
