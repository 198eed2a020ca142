/*
 * Defines the lossless video tool (merge, trim, extract audio) as one ZTool whose content renders
 * VideoLosslessScreen with directEntry set, and exposes it through getVideoLosslessTool().
 */
@file:JvmName("VideoLosslessToolKt")

package com.telvonex.app.tools.video.lossless

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import com.telvonex.app.tools.ZTool

private val videoLosslessTool = ZTool(
    id = "video-lossless",
    title = "无损视频",
    description = "合并 · 截取 · 提取音频",
    icon = Icons.Filled.PlayArrow,
    content = { VideoLosslessScreen() },
    directEntry = true,
)

fun getVideoLosslessTool(): ZTool = videoLosslessTool
