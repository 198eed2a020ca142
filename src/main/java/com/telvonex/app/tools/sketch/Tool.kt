/*
 * Declares the sketch tool as a ZTool whose content lambda shows SketchScreen.
 */
package com.telvonex.app.tools.sketch

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Brush

import com.telvonex.app.tools.ZTool

val sketchTool = ZTool("sketch", "图片转素描", "照片转成铅笔素描效果", Icons.Filled.Brush, { SketchScreen() })
