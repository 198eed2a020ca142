/*
 * Media categories that Option carries and ParseResult filters on.
 */
package com.telvonex.app.core

enum class Kind { VIDEO, AUDIO, IMAGE }
