/*
 * Draws a three-tab Compose screen for lossless video work: joining several videos, cutting one
 * video between two times, and taking the audio track out of one video. The caller owns all the
 * state: selected tab, busy flag, picked videos and time texts. It also supplies the pickers, a
 * coroutine scope and a snackbar. invoke draws the tab row, the body of the selected tab and a
 * progress row. Every action button starts its job through perform, which receives the shared busy
 * flag. Every control is disabled while that flag is true, so nothing can be picked, reordered or
 * started during a running job. The trim and extract tabs share singlePicker and singleVideo, so a
 * video picked on one tab stays selected on the other.
 */
package com.telvonex.app.tools.video.lossless

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every field of type MutableState belongs to the caller. Reordering, removing or typing here
 * writes straight back to that shared state and recomposes everything that reads it.
 */
internal class VideoLosslessScreenContent(
    private val tab: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val multiPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val scope: CoroutineScope,
    private val context: Context,
    private val singlePicker: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val mergeVideos: MutableState<List<PickedVideo>>,
    private val snackbar: SnackbarHostState,
    private val singleVideo: MutableState<PickedVideo?>,
    private val startTime: MutableState<String>,
    private val endTime: MutableState<String>
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = tab.value) {
                TabsContent(tab = tab, busy = busy)
            }
            // weight(1f) gives the scrolling body all the height left under the tab row. This
            // keeps the busy row below pinned at the bottom instead of scrolling away with the
            // content.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Any tab index other than 0 or 1 shows the extract-audio body.
                when (tab.value) {
                    0 -> mergeVideosContent()
                    1 -> trimVideoContent()
                    else -> extractAudioContent()
                }
            }
            // The progress row appears only while busy is true. Nothing on this screen clears the
            // flag itself.
            if (busy.value) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                    Text("正在处理…")
                }
            }
        }
    }

    @Composable
    private fun mergeVideosContent() {
        Button(onClick = { multiPicker.launch(arrayOf("video/*")) }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value) { SelectVideosLabel() }
        Text("已选择 ${mergeVideos.value.size} 个视频", color = MaterialTheme.colorScheme.primary)
        // Each row captures its own index i. Every handler builds a new list and assigns it, so
        // the state sees a new value rather than an in-place change. For example, with [A, B, C],
        // moving up at i = 2 removes C and inserts it at 1, giving [A, C, B].
        mergeVideos.value.forEachIndexed { i, video ->
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("${i + 1}. ${video.name}", Modifier.weight(1f), maxLines = 2)
                IconButton(
                    onClick = { if (i > 0) mergeVideos.value = mergeVideos.value.toMutableList().also { it.add(i - 1, it.removeAt(i)) } },
                    enabled = i > 0 && !busy.value
                ) { MoveUpIcon() }
                IconButton(
                    onClick = { if (i < mergeVideos.value.lastIndex) mergeVideos.value = mergeVideos.value.toMutableList().also { it.add(i + 1, it.removeAt(i)) } },
                    enabled = i < mergeVideos.value.lastIndex && !busy.value
                ) { MoveDownIcon() }
                IconButton(
                    onClick = { mergeVideos.value = mergeVideos.value.filterIndexed { index, _ -> index != i } },
                    enabled = !busy.value
                ) { RemoveIcon() }
            }
        }
        Note("将按列表顺序拼接。视频和音频编码参数必须一致；仅复制原始音视频数据，不重新编码。")
        // Merging is allowed only when the screen is not busy and at least two videos are listed.
        Button(
            onClick = { perform(scope, busy, snackbar) { mergeSelectedVideos(context, snackbar, mergeVideos) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && mergeVideos.value.size >= 2
        ) { MergeButtonLabel(busy = busy) }
    }

    @Composable
    private fun trimVideoContent() {
        OutlinedButton(
            onClick = { singlePicker.launch(arrayOf("video/*")) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        ) { SelectedVideoNameText(singleVideo)(this) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedTextField(
                value = startTime.value,
                onValueChange = { startTime.value = it },
                modifier = Modifier.weight(1f),
                label = { TrimStartLabel() },
                placeholder = { TrimStartPlaceholder() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
                enabled = !busy.value
            )
            OutlinedTextField(
                value = endTime.value,
                onValueChange = { endTime.value = it },
                modifier = Modifier.weight(1f),
                label = { TrimEndLabel() },
                placeholder = { TrimEndPlaceholder() },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
                singleLine = true,
                enabled = !busy.value
            )
        }
        Note("不重新编码，截取点按关键帧对齐；实际起点可能略早于所填时间。支持 MM:SS 或 HH:MM:SS。")
        // Both time texts are parsed only at click time, not while the user types. The checks run
        // in order: a missing video is reported first, before the range is looked at.
        Button(
            onClick = {
                val start = VideoLosslessProcessor.parseTimeUs(startTime.value)
                val end = VideoLosslessProcessor.parseTimeUs(endTime.value)
                when { singleVideo.value == null -> scope.launch { showSelectVideoHint(snackbar) }
                    // A null from parseTimeUs means a text could not be read. The end must also be
                    // strictly later than the start, so equal times are rejected. For example,
                    // start 01:30 with end 01:30 gives end <= start and shows the invalid-range
                    // message.
                    start == null || end == null || end <= start -> scope.launch { showInvalidTimeHint(snackbar) }
                    else -> perform(scope, busy, snackbar) { trimAndSaveVideo(context, start, end, snackbar, singleVideo) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        ) { TrimButtonLabel(busy)(this) }
    }

    @Composable
    private fun extractAudioContent() {
        OutlinedButton(
            onClick = { singlePicker.launch(arrayOf("video/*")) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value
        ) { SelectedVideoNameText(singleVideo)(this) }
        Note("只提取原视频中的音频轨道，不重新编码；保存为 M4A 到 Music/瞬流。")
        Button(
            onClick = {
                val video = singleVideo.value
                if (video == null) {
                    scope.launch { showSelectVideoHint(snackbar) }
                } else perform(
                    scope,
                    busy,
                    snackbar
                ) { extractAudio(context, video, snackbar) }
            }, modifier = Modifier.fillMaxWidth(), enabled = !busy.value
        ) { ExtractButtonLabel(busy = busy) }
    }

}
