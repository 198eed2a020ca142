/*
 * Builds the short-link tool's screen as one scrolling list: an input form, an optional error
 * card, a card for the current result and the saved history, with a QR dialog and a clear-history
 * dialog drawn over it. All link, loading, error and history state lives in ShortUrlViewModel, and
 * the composables here only read its properties and call its methods. The only state kept in the
 * composition is the two dialog flags, showQr and confirmClear. Clipboard, share and open actions
 * go straight to Android system services and intents. Short feedback goes through the tool's
 * snackbar host via toast, which replaces any message already showing.
 */
package com.telvonex.app.tools.shorturl

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.ToolContext
import com.telvonex.app.tools.ZTool
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 短网址：多服务生成 + 自定义后缀 + 二维码 + 历史记录。 */
val shortUrlTool = ZTool(
    id = "shorturl",
    title = "短网址生成",
    description = "长链接一键变短，支持二维码和历史记录",
    icon = Icons.Filled.Link,
    { ctx -> ShortUrlScreen(ctx) },
)

/**
 * The default view model comes from viewModel(), so it is scoped to the surrounding
 * ViewModelStoreOwner and survives recomposition and configuration changes. ctx supplies text
 * shared in from other apps and the snackbar host used by toast.
 */
@Composable
fun ShortUrlScreen(ctx: ToolContext, vm: ShortUrlViewModel = viewModel()) {
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    // Snackbar coroutines run in this composition-bound scope and are cancelled when the screen
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // Held with remember rather than rememberSaveable, so both dialog flags reset to false when
    // the composition is recreated.
    var showQr by remember { mutableStateOf(false) }
    var confirmClear by remember { mutableStateOf(false) }

    // 接收系统分享进来的文本
    LaunchedEffect(ctx.sharedText) {
        // The effect restarts whenever ctx.sharedText changes. Null or blank text is ignored and
        // not consumed. Otherwise the text goes to the view model first and is consumed only
        // afterwards.
        ctx.sharedText?.takeIf { it.isNotBlank() }?.let {
            vm.onSharedText(it)
            ctx.consumeSharedText()
        }
    }

    // Read once outside the list, so the result item and the QR dialog below use the same value
    // during one composition.
    val result = vm.result

    // imePadding adds bottom padding equal to the keyboard height. This lets the lower fields and
    // the generate button scroll above the on-screen keyboard.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed keys ("form", "error", "result", the history header and per-entry keys) let
        // the list keep each item's identity and scroll position while sections appear and
        // disappear around it.
        item(key = "form") {
            // onPaste reads only the first clip item, coerced to text and trimmed. A missing
            // clipboard service or an empty clip yields "", which shows a snackbar and leaves the
            // current input unchanged.
            FormSection(
                vm = vm,
                onPaste = {
                    val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
                        ?.primaryClip
                    val text = clip?.let { if (it.itemCount > 0) it.getItemAt(0).coerceToText(context).toString().trim() else "" } ?: ""
                    if (text.isBlank()) toast(scope, ctx, "剪贴板为空") else vm.input = text
                },
                onGenerate = {
                    focus.clearFocus()
                    vm.shorten()
                },
            )
        }

        // The property is copied into a local val so the null check can smart-cast it; a property
        // read cannot be smart-cast.
        val error = vm.error
        if (error != null) {
            item(key = "error") { ErrorCard(error) }
        }

        if (result != null) {
            item(key = "result") {
                // The copy action always copies again. Its snackbar text depends on autoCopied, so
                // copying a link that was already auto-copied still gives feedback.
                ResultCard(
                    result = result,
                    onCopy = {
                        toast(scope, ctx, if (!ClipboardUtil.copyText(context, result.shortUrl)) "复制失败"
                            else if (result.autoCopied) "短链接已复制" else "已复制")
                    },
                    onShare = {
                        runCatching {
                            // runCatching swallows any exception from startActivity, for example
                            // when no activity can handle the intent, so the tap simply does
                            // nothing.
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).apply {
                                        // The plain-text MIME type limits the chooser to apps that
                                        // accept text, and the short URL travels as EXTRA_TEXT.
                                        type = "text/plain"
                                        putExtra(Intent.EXTRA_TEXT, result.shortUrl)
                                    },
                                    "分享短链接",
                                )
                            )
                        }
                    },
                    onOpen = {
                        runCatching {
                            // ACTION_VIEW with the parsed URI hands the link to whatever app
                            // handles its scheme. A failure is swallowed here just as in onShare.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.shortUrl)))
                        }
                    },
                    onQr = { showQr = true },
                )
            }
        }

        // The header and rows appear only while the history is non-empty, so the header's clear
        // button disappears together with the last entry.
        if (vm.history.isNotEmpty()) {
            item(key = "history-header") {
                HistoryHeader(
                    count = vm.history.size,
                    onClear = { confirmClear = true },
                )
            }
            // Each key joins shortUrl and time as strings, so the same short link saved at two
            // different times gets two distinct keys. For example, shortUrl "s/abc" with time 1000
            // becomes the key "s/abc1000".
            items(vm.history, key = { it.shortUrl + it.time }) { item ->
                HistoryRow(
                    entry = item,
                    onOpen = {
                        runCatching {
                            // Used both as the card's onClick and as the open action, so tapping
                            // anywhere outside the two icon buttons opens the short link.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.shortUrl)))
                        }
                    },
                    onCopy = {
                        toast(scope, ctx, if (ClipboardUtil.copyText(context, item.shortUrl)) "短链接已复制" else "复制失败")
                    },
                    onDelete = { vm.deleteHistory(item) },
                )
            }
        }
    }

    // The dialog is drawn only while the flag is set and a result exists. Its URL always comes
    // from the current result.
    if (showQr && result != null) {
        QrDialog(url = result.shortUrl, onDismiss = { showQr = false })
    }
    if (confirmClear) {
        // History is cleared only by the confirm button. An outside tap or "取消" just resets the
        // flag.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.clearHistory()
                    confirmClear = false
                }) { Text("清空") }
            },
            dismissButton = { TextButton(onClick = { confirmClear = false }) { Text("取消") } },
            title = { Text("清空历史记录？") },
            text = { Text("将删除全部短网址历史，此操作不可撤销。") },
        )
    }
}

// ---------------------------------------------------------------------------
// 表单 / 结果 / 历史
// ---------------------------------------------------------------------------

@Composable
internal fun FormSection(
    vm: ShortUrlViewModel,
    onPaste: () -> Unit,
    onGenerate: () -> Unit,
) {
    // Every field writes straight into view-model state. Each clear icon blanks its own field and
    // then calls vm.clearOutput().
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OutlinedTextField(
            value = vm.input,
            onValueChange = { vm.input = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("原链接") },
            placeholder = { Text("粘贴或输入 http:// / https:// 链接") },
            leadingIcon = { Icon(Icons.Filled.Link, contentDescription = null) },
            trailingIcon = {
                if (vm.input.isEmpty()) {
                    // The trailing icon depends on the input: empty input shows paste, and any
                    // text, even whitespace, shows clear.
                    IconButton(onClick = onPaste) { Icon(Icons.Filled.ContentPaste, "粘贴") }
                } else {
                    IconButton(onClick = { vm.input = ""; vm.clearOutput() }) {
                        Icon(Icons.Filled.Clear, "清空")
                    }
                }
            },
            singleLine = false,
            maxLines = 4,
            minLines = 2,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )

        // 服务选择
        Text("短网址服务", style = MaterialTheme.typography.labelLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        // The chips scroll horizontally, so services wider than the screen stay reachable.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // One chip is drawn per ServiceId entry, in declaration order. Selection goes through
            // selectService rather than a direct assignment.
            ServiceId.entries.forEach { id ->
                FilterChip(
                    selected = vm.service == id,
                    onClick = { vm.selectService(id) },
                    label = { Text(id.label) },
                )
            }
        }
        // This `when` is an expression, so it must cover every ServiceId. Adding an entry means
        // adding a description branch here, or the file will not compile.
        Text(
            when (vm.service) {
                ServiceId.VGd -> "官方 API，支持自定义后缀"
                ServiceId.Custom -> "使用你自己的接口，填写方式见下方说明"
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // 自定义接口模板
        if (vm.service == ServiceId.Custom) {
            // Shown only for the Custom service. Edits go through updateCustomTemplate instead of
            // assigning the property.
            OutlinedTextField(
                value = vm.customTemplate,
                onValueChange = vm::updateCustomTemplate,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("接口地址模板") },
                placeholder = { Text("https://api.example.com/s?u={url}&k={alias}") },
                singleLine = false,
                maxLines = 4,
                minLines = 2,
                trailingIcon = {
                    if (vm.customTemplate.isNotEmpty()) {
                        IconButton(onClick = { vm.updateCustomTemplate(""); vm.clearOutput() }) {
                            Icon(Icons.Filled.Clear, "清空")
                        }
                    }
                },
                supportingText = {
                    Text("把原链接填到 {url}，自定义后缀填到 {alias}；返回正文就是短链")
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
        }

        // 自定义后缀
        val aliasSupported = vm.aliasSupported
        // The trimmed alias is the value the error check below validates.
        val trimmedAlias = vm.alias.trim()
        // onValueChange drops all whitespace and then keeps at most 30 characters, so typing "my
        // link" stores "mylink" and a 35-character paste keeps its first 30. The field is disabled
        // when aliasSupported is false. It is marked as an error only when aliases are supported,
        // the alias is non-empty and UrlUtils.isValidAlias rejects it, so an empty alias is never
        // an error.
        OutlinedTextField(
            value = vm.alias,
            onValueChange = { vm.alias = it.filterNot { ch -> ch.isWhitespace() }.take(30) },
            modifier = Modifier.fillMaxWidth(),
            enabled = aliasSupported,
            label = { Text("自定义短链后缀（可选）") },
            placeholder = { Text("如 my-2026-link") },
            singleLine = true,
            trailingIcon = {
                if (aliasSupported && vm.alias.isNotEmpty()) {
                    IconButton(onClick = { vm.alias = ""; vm.clearOutput() }) {
                        Icon(Icons.Filled.Clear, "清空")
                    }
                }
            },
            isError = aliasSupported && trimmedAlias.isNotEmpty() && !UrlUtils.isValidAlias(trimmedAlias),
            supportingText = {
                Text(
                    if (aliasSupported) "5–30 位字母、数字、下划线；留空则随机生成"
                    else "当前服务不支持自定义后缀",
                )
            },
        )

        // 复制开关
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text("生成后自动复制", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
            // The switch reads vm.autoCopy and changes it only through updateAutoCopy.
            Switch(checked = vm.autoCopy, onCheckedChange = vm::updateAutoCopy)
        }

        // The button is enabled only when no request is loading and the input has a non-whitespace
        // character. This stops a second generate from being started from the button while one is
        // running.
        Button(
            onClick = onGenerate,
            enabled = !vm.loading && vm.input.isNotBlank(),
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
        ) {
            // While loading, the button shows a small spinner tinted with the button's content
            // colour, followed by vm.progressText, in place of its label.
            if (vm.loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp,
                    color = LocalContentColor.current,
                )
                Spacer(Modifier.width(10.dp))
                Text(vm.progressText)
            } else {
                Text("生成短链接", style = MaterialTheme.typography.titleMedium)
            }
        }

        // 取消请求的小入口
        if (vm.loading) {
            // The cancel entry is shown only during loading and calls vm.cancel.
            TextButton(
                onClick = vm::cancel,
                modifier = Modifier.fillMaxWidth(),
            ) { Text("取消请求") }
        }
    }
}

/**
 * Shows the message verbatim in the theme's error container colours.
 */
@Composable
internal fun ErrorCard(message: String) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer),
    ) {
        Text(
            text = message,
            modifier = Modifier.padding(16.dp),
            color = MaterialTheme.colorScheme.onErrorContainer,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Only renders a UiResult and forwards the four taps. The copying, sharing, opening and QR work is
 * done by the callbacks passed from ShortUrlScreen.
 */
@Composable
internal fun ResultCard(
    result: UiResult,
    onCopy: () -> Unit,
    onShare: () -> Unit,
    onOpen: () -> Unit,
    onQr: () -> Unit,
) {
    val onContainer = MaterialTheme.colorScheme.onSurface
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("你的短链接", style = MaterialTheme.typography.labelLarge,
                color = onContainer.copy(alpha = 0.7f))
            SelectionContainer {
                Text(
                    result.shortUrl,
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = onContainer,
                )
            }
            Text(
                buildString {
                    append(result.serviceLabel)
                    // Lengths are String.length values. A 120-character long URL shortened to 20
                    // characters reads "原链接 120 字符 → 20 字符".
                    append(" · 原链接 ${result.longUrl.length} 字符 → ${result.shortUrl.length} 字符")
                    // The history and auto-copy notes are added only when their flags are set,
                    // each after a " · " separator.
                    if (result.fromHistory) append(" · 来自历史记录")
                    if (result.autoCopied) append(" · 已自动复制")
                },
                style = MaterialTheme.typography.bodySmall,
                color = onContainer.copy(alpha = 0.7f),
            )
            // Each ActionItem has weight 1f, so the four actions share the row's width equally
            // whatever their label lengths.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                ActionItem(
                    label = "复制",
                    onClick = onCopy,
                    icon = { Icon(Icons.Filled.ContentCopy, null) },
                    modifier = Modifier.weight(1f),
                )
                ActionItem(
                    label = "分享",
                    onClick = onShare,
                    icon = { Icon(Icons.Filled.Send, null) },
                    modifier = Modifier.weight(1f),
                )
                ActionItem(
                    label = "打开",
                    onClick = onOpen,
                    icon = { Icon(Icons.Filled.OpenInNew, null) },
                    modifier = Modifier.weight(1f),
                )
                ActionItem(
                    label = "二维码",
                    onClick = onQr,
                    icon = { Icon(Icons.Filled.QrCode2, null) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Stacks an icon button over its label. The modifier goes on the column, so a caller's weight
 * applies to the whole item.
 */
@Composable
private fun ActionItem(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: @Composable () -> Unit,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        FilledTonalIconButton(onClick = onClick) { icon() }
        Text(label, style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun HistoryHeader(count: Int, onClear: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // count is the history size passed in by ShortUrlScreen, shown in the title.
        Text(
            "历史记录（$count）",
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        TextButton(onClick = onClear) { Text("清空") }
    }
}

@Composable
internal fun HistoryRow(
    entry: HistoryItem,
    onOpen: () -> Unit,
    onCopy: () -> Unit,
    onDelete: () -> Unit,
) {
    // The card itself is clickable and runs onOpen. The copy and delete buttons handle their own
    // taps.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.small,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        onClick = onOpen,
    ) {
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The weighted column takes the width left over, so the two icon buttons keep their
            // size at the end. Long text is ellipsised: one line for the short URL and two for the
            // long URL.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    entry.shortUrl,
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    entry.longUrl,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // formatTime returns "" for a time of zero or below, which leaves only the service
                // name and the separator.
                Text(
                    "${entry.service} · ${formatTime(entry.time)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            IconButton(onClick = onCopy) { Icon(Icons.Filled.ContentCopy, "复制") }
            IconButton(onClick = onDelete) { Icon(Icons.Filled.DeleteOutline, "删除") }
        }
    }
}

// ---------------------------------------------------------------------------
// 二维码
// ---------------------------------------------------------------------------

@Composable
private fun QrDialog(url: String, onDismiss: () -> Unit) {
    // remember(url) rebuilds the bitmap only when the URL changes. runCatching turns any exception
    // from QrCode.create into null, and null shows the failure text instead of an image.
    val bitmap = remember(url) {
        runCatching { QrCode.create(url, 640) }.getOrNull()
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("关闭") } },
        title = { Text("短链接二维码") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                if (bitmap != null) {
                    // The image is drawn at 240dp with rounded corners, whatever the bitmap's
                    // pixel size.
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = "短链接二维码",
                        modifier = Modifier
                            .size(240.dp)
                            .clip(RoundedCornerShape(12.dp)),
                    )
                } else {
                    Text("二维码生成失败")
                }
                Spacer(Modifier.height(12.dp))
                // The URL is printed under the image, and also under the failure text when
                // generation fails.
                Text(url, style = MaterialTheme.typography.bodyMedium)
            }
        },
    )
}

// ---------------------------------------------------------------------------
// 工具
// ---------------------------------------------------------------------------

private fun formatTime(millis: Long): String =
    if (millis <= 0L) "" else SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(Date(millis))

/**
 * Dismisses the snackbar on screen before showing the new one, so the new message replaces it
 * rather than waiting in the host's queue. It runs in a coroutine because showSnackbar suspends
 * until the snackbar is dismissed or times out.
 */
internal fun toast(scope: CoroutineScope, ctx: ToolContext, message: String) {
    scope.launch {
        ctx.snackbar.currentSnackbarData?.dismiss()
        ctx.snackbar.showSnackbar(message, duration = SnackbarDuration.Short)
    }
}
