package com.ralneria.android

// Maps a list index to the content type of the item at that index.
@Suppress("NOTHING_TO_INLINE", "unused")
internal class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: kotlin.collections.List<Any>) : kotlin.jvm.functions.Function1<Int, Any?> {
    /**
     * A null result means the item has no content type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
