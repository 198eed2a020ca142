/*
 * Shows the picked video's name as a text label, or a fixed fallback string while no video is
 * picked.
 */
package com.telvonex.app.tools.video.lossless

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SelectedVideoNameText(private val singleVideo: MutableState<PickedVideo?>) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Reading singleVideo.value here makes the label recompose whenever a new video is picked.
        androidx.compose.material3.Text(text = singleVideo.value?.name ?: "\u9009\u62e9\u89c6\u9891")
    }
}
