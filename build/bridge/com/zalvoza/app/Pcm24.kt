/*
 * COMPILE BRIDGE, not app code. Link.kt and ChatNet.kt (the [start] issue) call into classes that later
 * issues write; until they land, build/filter-sources.groovy compiles this placeholder in their place.
 * It is used only while src/main/java has no file at this path: the issue that writes the real class
 * deletes this file. Members that would do that work throw; stop/nothing-stored answers are honest.
 * Real class: the [calls] issue (Pcm24).
 */
package com.zalvoza.app

object Pcm24 {
    private fun no(): Nothing = throw UnsupportedOperationException("Pcm24: the [calls] issue")
    fun writeS24(b: ByteArray, off: Int, v: Int): Unit = no()
    fun readS24(b: ByteArray, off: Int): Int = no()
    fun s24ToS16(v: Int): Short = no()
    fun toS24(f: Float): Int = no()
    fun s16ToS24(s: Short): Int = no()
    fun floatsToS24le(src: FloatArray, n: Int, dst: ByteArray, off: Int): Int = no()
    fun shortsToS24le(src: ShortArray, n: Int, dst: ByteArray, off: Int): Int = no()
}
