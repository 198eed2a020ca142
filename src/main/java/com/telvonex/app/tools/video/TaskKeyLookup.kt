/*
 * Maps a list index to a key by applying the receiver lambda to that task.
 */
package com.telvonex.app.tools.video

import com.telvonex.app.tools.video.download.DlTask

internal class TaskKeyLookup(private val key: Any.() -> Any, private val items: List<DlTask>) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
