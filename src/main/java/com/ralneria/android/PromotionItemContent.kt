/*
 * Looks up the promotion string at a lazy-list index and passes it to NoticeBanner.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class PromotionItemContent(
    private val items: List<String>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items.
        val item = items[index]
        NoticeBanner(item)
    }
}
