/*
 * Holds one frame: an integer type, a pts value and the raw body bytes.
 */
package com.zalvoza.app

class FFrame(val type: Int, val pts: Long, val body: ByteArray)
