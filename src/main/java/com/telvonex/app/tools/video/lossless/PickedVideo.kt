package com.telvonex.app.tools.video.lossless

import android.net.Uri

/** 无损视频所用的内容选择结果。 */
data class PickedVideo(val uri: Uri, val name: String)
