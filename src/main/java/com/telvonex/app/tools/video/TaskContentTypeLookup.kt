/*
 * Maps a list index to a content type by applying the receiver lambda to that task, which may give
 * null.
 */
package com.telvonex.app.tools.video

import com.telvonex.app.tools.video.download.DlTask

internal class TaskContentTypeLookup(private val contentType: Any.() -> Any?, private val items: List<DlTask>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
