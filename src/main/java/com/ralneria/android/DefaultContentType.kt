package com.ralneria.android

// Items get no content type.
@Suppress("NOTHING_TO_INLINE", "unused")
internal class DefaultContentType : kotlin.jvm.functions.Function1<Any, Nothing?> {
    /**
     * Returning null gives every item the same content type.
     */
    override fun invoke(item: Any): Nothing? {
        return null
    }

}
