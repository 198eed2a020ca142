/*
 * Groups the frame type codes 0x20–0x25 with a chunk size and payload limits of 1 MiB, 1 MiB and 4
 * MiB.
 */
package com.zalvoza.app

object FT {
  const val OFFER = 0x20
  const val REPLY = 0x21
  const val DATA = 0x22
  const val END = 0x23
  const val RESULT = 0x24
  const val BYE = 0x25

  const val CHUNK = 1 shl 20
  const val MAX_JSON = 1 shl 20
  const val MAX_DATA = 4 shl 20
}
