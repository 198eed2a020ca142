/*
 * Holds four immutable string properties and has no behaviour of its own.
 */
package com.zalvoza.app

class Sticker(val e: String, val c: String, val bg1: String, val bg2: String)
