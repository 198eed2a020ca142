/*
 * Builds the blur tool entry from a key, a label, a short description, an icon and a lambda that
 * shows BlurScreen.
 */
package com.telvonex.app.tools.blur

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BlurOn
import com.telvonex.app.tools.ZTool

val blurTool = ZTool(
    "blur",
    "高斯模糊",
    "整张图片变模糊，半径可调",
    Icons.Filled.BlurOn,
    { BlurScreen() },
)
