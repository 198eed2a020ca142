/*
 * Holds one file transfer's live state. Its volatile fields are shared between threads, and active
 * is true while state is one of the five in-progress names.
 */
package com.zalvoza.app

import android.net.Uri

class Xfer(val send: Boolean, var name: String, val peer: String, val t0: Long = System.currentTimeMillis()) {
  @Volatile var state = "queued"; @Volatile var size = 0L; @Volatile var done = 0L; @Volatile var speed = 0.0
  @Volatile var msg = ""; @Volatile var saved = ""; @Volatile var peerId = ""; @Volatile var fid = ""
  @Volatile var uri: Uri? = null; @Volatile var shared = false
  @Volatile var job: XferJob? = null
  @Volatile var keepPart: Boolean = false
  @Volatile var lastD = 0L; @Volatile var lastT = 0L
  val active: Boolean get() = state == "queued" || state == "offering" || state == "sending" || state == "receiving" || state == "verifying"
}
