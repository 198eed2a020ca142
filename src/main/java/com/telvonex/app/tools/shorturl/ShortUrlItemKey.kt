/*
 * Adapts a per-item key function into the index-based key lookup a lazy list expects.
 */
package com.telvonex.app.tools.shorturl

/** Resolves the lazy-list key of the history item at an index. */
class ShortUrlItemKey(
    private val key: (Any?) -> Any,
    private val items: List<HistoryItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
