/*
 * Renders a full-width button that copies the color's hex text to the clipboard and reports the
 * outcome in a toast. The color is fixed when the item is built, so the label and the copied text
 * always come from the same toHex() value.
 */
package com.telvonex.app.tools.argb

import android.content.Context

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.argb.logic.ArgbColor

import kotlinx.coroutines.CoroutineScope

/**
 * 复制色值按钮，结果以 toast 提示。
 */
class ArgbCopyItem(
    private val context: Context,
    private val color: ArgbColor,
    private val scope: CoroutineScope,
    private val ctx: ToolContext
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) = with(scope) {
        Button(
            onClick = {
                val ok = ClipboardUtil.copyText(context, color.toHex())
                if (ok) showToast(this@ArgbCopyItem.scope, ctx, "已复制 ${color.toHex()}")
                else showToast(this@ArgbCopyItem.scope, ctx, "复制失败")
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            Text("复制色值 ${color.toHex()}")
        }
    }
}
