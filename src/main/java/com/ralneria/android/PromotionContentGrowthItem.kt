/*
 * Renders the growth section as a read-only view that forwards PromotionData fields, including the
 * commission rules and commission flag, to GrowthSection and wires no callbacks or dialog state.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralneria.android.promotion.PromotionData

internal class PromotionContentGrowthItem(
    private val data: PromotionData
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        GrowthSection(
            tasks = data.tasks,
            tierProgress = data.tierProgress,
            invitations = data.invitations,
            pointLedger = data.pointLedger,
            rules = data.commissionRules,
            commissionEnabled = data.commissionEnabled,
            commission = data.commission
        )
    }
}
