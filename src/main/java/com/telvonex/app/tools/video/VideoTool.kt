/*
 * Registers the video link tool with its id, labels, play icon and screen composable.
 */
package com.telvonex.app.tools.video

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import com.telvonex.app.tools.ZTool

val videoTool = ZTool(
    "video",
    "视图解析",
    "解析后可下载视频、图集",
    Icons.Filled.PlayArrow,
    { VideoScreen() },
    true,
)
