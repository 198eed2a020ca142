/*
 * The video link screen: share text in (typed, pasted, or taken from the clipboard on entry when
 * Prefs.autoPaste is on and the clip looks like a video link), parse and cancel, the parse result
 * with its download options, and DownloadCenter's task list with cancel, retry and remove.
 */
package com.telvonex.app.tools.video

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvonex.app.core.Kind
import com.telvonex.app.core.ParseResult
import com.telvonex.app.core.Prefs
import com.telvonex.app.core.util.ClipboardUtil
import com.telvonex.app.tools.video.download.DlState
import com.telvonex.app.tools.video.download.DlTask
import com.telvonex.app.tools.video.download.DownloadCenter

@Composable
fun VideoScreen() {
    val vm = viewModel<VideoViewModel>()
    val ctx = LocalContext.current
    val tasks by DownloadCenter.tasks.collectAsStateWithLifecycle()
    val autoPaste = remember { mutableStateOf(Prefs.autoPaste) }
    fun paste(clip: String?) { if (clip != null) { vm.lastClip = clip; vm.input = clip } }

    // A clip is taken once: the same text is not pasted again after the user clears the field.
    LaunchedEffect(Unit) {
        val clip = if (autoPaste.value) ClipboardUtil.readText(ctx) else null
        if (clip != null && clip != vm.lastClip && Resolver.looksLikeVideoLink(clip)) paste(clip)
    }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item(key = "input") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(vm.input, { vm.input = it }, Modifier.fillMaxWidth(), minLines = 2,
                    label = { Text("分享文案或链接（抖音 / 快手）") })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { paste(ClipboardUtil.readText(ctx)) }) { Text("粘贴") }
                    if (vm.loading) OutlinedButton(onClick = vm::cancel) { Text("取消") }
                    else Button(onClick = vm::parse, enabled = vm.input.isNotBlank()) { Text("解析") }
                    TextButton(onClick = { vm.reset(); vm.input = "" }) { Text("清空") }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("自动识别剪贴板链接", Modifier.weight(1f))
                    Switch(autoPaste.value, { autoPaste.value = it; Prefs.autoPaste = it })
                }
                if (vm.loading) { LinearProgressIndicator(Modifier.fillMaxWidth()); Text("解析中…") }
                vm.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        vm.result?.let { res -> item(key = "result") { ResultCardItem(res, vm)(this) } }
        if (tasks.isNotEmpty()) item(key = "tasks") { Text("下载任务", style = MaterialTheme.typography.titleMedium) }
        items(tasks.size, TaskKeyLookup({ (this as DlTask).id }, tasks), TaskContentTypeLookup(NullContentType, tasks)) { i ->
            TaskItemContent(tasks)(this, i)
        }
    }
}

private fun kindName(kind: Kind) = when (kind) { Kind.VIDEO -> "视频"; Kind.AUDIO -> "音频"; Kind.IMAGE -> "图片" }

/** Title, platform · author · duration, a cover download, one choice per option and the download button. */
@Composable
fun ResultCard(res: ParseResult, vm: VideoViewModel) {
    val ctx = LocalContext.current
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(res.title, style = MaterialTheme.typography.titleMedium)
            val dur = if (res.durationSec > 0) "%d:%02d".format(res.durationSec / 60, res.durationSec % 60) else ""
            Text(listOf(res.platform, res.author, dur).filter { it.isNotBlank() }.joinToString(" · "),
                color = MaterialTheme.colorScheme.onSurfaceVariant)
            if (res.notice.isNotBlank()) Text(res.notice, color = MaterialTheme.colorScheme.tertiary)
            if (res.cover != null) OutlinedButton(onClick = { vm.downloadCover(ctx) }) { Text("下载封面") }
            res.options.forEachIndexed { i, opt ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(vm.selected == i, { vm.selected = i })
                    Text(opt.label.ifBlank { kindName(opt.kind) } + if (opt.ext.isNotBlank()) " · ${opt.ext}" else "")
                }
            }
            res.options.getOrNull(vm.selected)?.let { opt ->
                Button(onClick = { vm.download(ctx, opt) }, Modifier.fillMaxWidth()) { Text("下载") }
            }
        }
    }
}

/** One download: title, option and message, a progress bar while it runs, and its actions. */
@Composable
fun TaskRow(task: DlTask) {
    val ctx = LocalContext.current
    val active = task.state == DlState.QUEUED || task.state == DlState.RUNNING
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(task.title, maxLines = 1)
            Text("${task.label.ifBlank { kindName(task.kind) }} · ${task.message}", style = MaterialTheme.typography.bodySmall,
                color = if (task.state == DlState.FAILED) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
            if (active) {
                if (task.progress >= 0f) LinearProgressIndicator({ task.progress }, Modifier.fillMaxWidth())
                else LinearProgressIndicator(Modifier.fillMaxWidth())
            }
            Row {
                if (active) TextButton(onClick = { DownloadCenter.cancel(task.id) }) { Text("取消") }
                if (task.state == DlState.FAILED || task.state == DlState.CANCELED)
                    TextButton(onClick = { DownloadCenter.retry(ctx, task) }) { Text("重试") }
                if (!active) TextButton(onClick = { DownloadCenter.remove(task.id) }) { Text("移除") }
            }
        }
    }
}
