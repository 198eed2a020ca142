/*
 * Function object that ignores its argument and always returns null.
 */
package com.telvonex.app.tools.specialtext

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = null
}
