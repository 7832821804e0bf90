package com.ralneria.android

// Maps a list index to the key of the item at that index.
internal class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Throws if the index is outside the items list.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }

}
