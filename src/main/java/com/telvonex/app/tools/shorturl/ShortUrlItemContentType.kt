/*
 * Maps a list index to its history item, then asks the wrapped function for that item's content
 * type.
 */
package com.telvonex.app.tools.shorturl

/** Resolves the lazy-list content type of the history item at an index. */
class ShortUrlItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<HistoryItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
