/*
 * Hands one fixed history entry to viewModel.useHistory each time it is invoked.
 */
package com.telvonex.app.tools.shorturl

internal class ShortUrlScreenUseHistoryAction(
    private val viewModel: ShortUrlViewModel,
    private val entry: HistoryItem,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.useHistory(entry)
}
