/*
 * Registers the web-source tool; its content lambda gets a WebCodeViewModel through viewModel() and
 * passes it on with the received ToolContext.
 */
package com.telvonex.app.tools.webcode

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
import androidx.lifecycle.viewmodel.compose.viewModel

import com.telvonex.app.tools.ZTool

val webCodeTool = ZTool(
    id = "web-code",
    title = "网页源码获取",
    description = "输入网址，拉取网页 HTML 源码",
    icon = Icons.Filled.Public,
    content = {
        val vm: WebCodeViewModel = viewModel()
        WebCodeScreen(ctx = it, vm = vm)
    },
)
