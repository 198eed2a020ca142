package com.telvonex.app.tools.mdcolor.logic

/** 单档颜色：档名与 hex。 */
data class MdShade(val name: String, val hex: String)
