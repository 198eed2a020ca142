/*
 * One download in DownloadCenter's list: what is fetched (title, option label, kind, the option for
 * retry), where it stands (state, progress 0..1 or -1 when unknown, message) and, once saved, the
 * media Uri and type.
 */
package com.telvonex.app.tools.video.download

import com.telvonex.app.core.Kind
import com.telvonex.app.core.Option

enum class DlState { QUEUED, RUNNING, DONE, FAILED, CANCELED }

data class DlTask(
    val id: String,
    val title: String,
    val label: String,
    val kind: Kind,
    val state: DlState = DlState.QUEUED,
    val progress: Float = 0f,
    val message: String = "排队中…",
    val uri: String? = null,
    val mime: String? = null,
    val platform: String = "",
    val opt: Option? = null,
)
