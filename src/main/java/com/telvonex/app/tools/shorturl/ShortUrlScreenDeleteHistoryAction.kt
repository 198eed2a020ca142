/*
 * Removes the one captured history entry through viewModel.deleteHistory when invoked.
 */
package com.telvonex.app.tools.shorturl

internal class ShortUrlScreenDeleteHistoryAction(
    private val viewModel: ShortUrlViewModel,
    private val entry: HistoryItem,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.deleteHistory(entry)
}
