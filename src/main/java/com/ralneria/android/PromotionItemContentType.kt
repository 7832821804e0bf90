/*
 * Adapts a string-based contentType function into an index lookup by reading items[index] first.
 */
package com.ralneria.android

internal class PromotionItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
