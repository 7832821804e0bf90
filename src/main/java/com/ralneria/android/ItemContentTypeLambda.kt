package com.ralneria.android

// Maps a list index to the content type of the item at that index.
internal class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * A null result means the item has no content type.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
