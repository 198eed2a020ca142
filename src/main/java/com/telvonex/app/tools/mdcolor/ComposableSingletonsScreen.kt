package com.telvonex.app.tools.mdcolor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** 列表里的复制提示 */
internal val copyHintItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "点色值可以复制，粘贴到设计工具里直接用。", 
        color = MaterialTheme.colorScheme.onSurfaceVariant, 
        style = MaterialTheme.typography.bodySmall)
}
