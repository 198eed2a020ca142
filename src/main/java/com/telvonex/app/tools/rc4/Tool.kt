/*
 * Registers the RC4 tool with its id, labels, key icon and Rc4Page as the screen content.
 */
package com.telvonex.app.tools.rc4

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import com.telvonex.app.tools.ZTool

val rc4Tool = ZTool(
    id = "rc4",
    title = "RC4加解密",
    description = "RC4 对称加解密，支持十六进制与 Base64 输出",
    icon = Icons.Filled.VpnKey,
    content = { Rc4Page() }
)
