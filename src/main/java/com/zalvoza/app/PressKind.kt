/*
 * Enumerates six press kinds, from STD through DANGER.
 */
package com.zalvoza.app

enum class PressKind { STD, PRIMARY, ICON, CHIP, ROW, DANGER }
