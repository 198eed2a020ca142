package com.telvonex.app.tools

import androidx.compose.material3.SnackbarHostState

/**
 * 一个工具界面可用的能力。
 */
class ToolContext(
    val snackbar: SnackbarHostState,
    /** 从其它 App 分享过来要处理的文本。 */
    val sharedText: String?,
    /** 消费掉分享文本。 */
    val consumeSharedText: () -> Unit,
    /** 返回上一级（首页）。 */
    val onBack: () -> Unit,
)
