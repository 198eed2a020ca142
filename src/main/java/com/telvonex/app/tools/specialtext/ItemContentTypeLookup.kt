/*
 * Turns a content-type function on style and text pairs into a lookup by list index over the fixed
 * list it holds.
 */
package com.telvonex.app.tools.specialtext

import com.telvonex.app.tools.specialtext.logic.SpecialText

private class ItemContentTypeLookup(
    private val contentType: (Pair<SpecialText.Style, String>) -> Any?,
    private val items: List<Pair<SpecialText.Style, String>>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
