/*
 * Ignores its argument and returns null, typed Nothing? so it fits any nullable result.
 */
package com.telvonex.app.tools.video

// Default lambda for the task list: every item maps to null.
internal object NullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
