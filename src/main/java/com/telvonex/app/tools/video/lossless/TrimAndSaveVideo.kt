/*
 * Trims the picked video to the range from startUs to endUs with VideoLosslessProcessor, then
 * shows a fixed snackbar message.
 */
package com.telvonex.app.tools.video.lossless

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

internal suspend fun trimAndSaveVideo(
    context: Context,
    startUs: Long,
    endUs: Long,
    snackbar: SnackbarHostState,
    singleVideo: MutableState<PickedVideo?>,
) {
    // Throws NullPointerException when no video is picked, so callers must check singleVideo
    // first.
    val input = singleVideo.value!!.uri
    VideoLosslessProcessor.trim(context, input, startUs, endUs)
    // Runs only after trim returns normally, so an exception from trim skips this message.
    snackbar.showSnackbar(
            "\u622a\u53d6\u5b8c\u6210\uff0c\u5df2\u4fdd\u5b58\u5230 Movies/\u77ac\u6d41"
    )
}
