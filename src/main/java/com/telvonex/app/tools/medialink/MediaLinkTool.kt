/*
 * Declares a shareable ZTool entry with a cloud-upload icon whose screen lambda renders
 * MediaLinkScreen.
 */
package com.telvonex.app.tools.medialink

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload

import com.telvonex.app.tools.ZTool

val mediaLinkTool = ZTool(
  id = "medialink",
  title = "图片转链接",
  description = "打开图片上传网站，获取可分享链接",
  icon = Icons.Filled.CloudUpload,
  shareable = true,
  content = { MediaLinkScreen() },
)
