/*
 * A function object that returns null for every input value.
 */
package com.ralneria.android

internal object PromotionItemsDefaultKey : (Any) -> Any? {
    override fun invoke(value: Any): Any? = null
}
