/*
 * Registers the watermark tool under the id "watermark", with its label, a text-field icon and
 * WatermarkScreen.
 */
package com.telvonex.app.tools.watermark

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.TextFields

import com.telvonex.app.tools.ZTool

val watermarkTool = ZTool(
    id = "watermark",
    title = "图片水印",
    description = "给图片盖上文字水印",
    icon = Icons.Filled.TextFields,
    content = { WatermarkScreen() },
)
