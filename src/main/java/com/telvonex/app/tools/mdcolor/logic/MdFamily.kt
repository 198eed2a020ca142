package com.telvonex.app.tools.mdcolor.logic

/** 一个色系：名称、英文名与各档梯度。 */
data class MdFamily(
  val name: String,
  val englishName: String,
  val shades: List<MdShade>,
) {
  // 优先取 "500" 档，没有时退回第一档。
  val mainHex: String get() = shades.firstOrNull { it.name == "500" }?.hex ?: shades.first().hex
}
