/*
 * Declares a ZTool entry with a visibility-off icon whose screen lambda renders MirageScreen;
 * shareable is left unset.
 */
package com.telvonex.app.tools.mirage

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VisibilityOff

import com.telvonex.app.tools.ZTool

val mirageTool = ZTool(
  id = "hidden-image",
  title = "隐藏图制作",
  description = "两张图合成一张幻影坦克图",
  icon = Icons.Filled.VisibilityOff,
  content = { MirageScreen() },
)
