/*
 * Adapts a key function on style and text pairs into a lookup by list index over a fixed list.
 */
package com.telvonex.app.tools.specialtext

import com.telvonex.app.tools.specialtext.logic.SpecialText

private class ItemKeyLookup(
    private val key: (Pair<SpecialText.Style, String>) -> Any?,
    private val items: List<Pair<SpecialText.Style, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
