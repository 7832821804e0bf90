/*
 * Wraps the suggestion card content in a full-width ElevatedCard so it can be used as a lazy list
 * item. The card's ColumnScope receiver is passed on as the content's invoke argument.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ElevatedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.ralneria.android.promotion.RechargeSuggestion

internal class SuggestionCardItem(
    private val suggestion: RechargeSuggestion,
    private val displayName: String,
    private val animatedProgress: State<Float>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            RechargeSuggestionCardContent(suggestion, displayName, animatedProgress)(this)
        }
    }
}
