/*
 * Key function that returns null for every item it receives.
 */
package com.telvonex.app.tools.shorturl

internal object ShortUrlScreenItemsDefaultKey : kotlin.jvm.functions.Function1<kotlin.Any?, Void?> {
    override fun invoke(item: kotlin.Any?): Void? = null
}
