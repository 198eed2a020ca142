package com.telvonex.app.tools.gridpaint.logic

/**
 * One item of a font strip to lay out: a char, a space or a forced line break.
 */
enum class StripKind { CHAR, SPACE, NEWLINE }
