/*
 * Wraps the usage frequency selector for a lazy-list item. Picking a value stores it and resets
 * showAllPlans to false.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class UsageFrequencyItem(
    private val frequentUse: MutableState<Boolean>,
    private val showAllPlans: MutableState<Boolean>,
) {
    @Composable internal fun Content(item: LazyItemScope) {
        UsageFrequencySelector(frequentUse.value) {
            frequentUse.value = it
            showAllPlans.value = false
        }
    }
}
