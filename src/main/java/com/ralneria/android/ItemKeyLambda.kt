package com.ralneria.android

// Maps a list index to the key of the item at that index.
@Suppress("NOTHING_TO_INLINE", "unused")
internal class ItemKeyLambda(private val key: (Any) -> Any, private val items: kotlin.collections.List<Any>) : kotlin.jvm.functions.Function1<Int, Any> {
    /**
     * Throws if the index is outside the items list.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
