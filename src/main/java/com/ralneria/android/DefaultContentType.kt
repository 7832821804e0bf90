package com.ralneria.android

// Items get no content type.
internal class DefaultContentType : (Any) -> Nothing? {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any): Nothing? {
        return null
    }

}
