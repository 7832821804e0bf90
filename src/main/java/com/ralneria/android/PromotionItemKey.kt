/*
 * Turns an index into a key by applying key to items[index].
 */
package com.ralneria.android

internal class PromotionItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
