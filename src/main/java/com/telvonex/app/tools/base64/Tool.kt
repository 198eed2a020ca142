package com.telvonex.app.tools.base64

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock

import com.telvonex.app.tools.ZTool

/**
 * Base64 编解码工具注册，默认 UTF-8
 */
val base64Tool = ZTool(
    id = "base64",
    title = "Base64加解密",
    description = "文字与 Base64 互转，默认 UTF-8",
    icon = Icons.Filled.Lock,
    content = { Base64Screen() },
)
