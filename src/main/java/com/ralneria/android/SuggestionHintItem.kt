/*
 * Renders the heading above the recharge steps. It shows the number of suggested amounts as the
 * step count and the per-payment cap with %.0f, so a cap of 2000.0 appears as ¥2000.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.ralneria.android.promotion.RechargeSuggestion

internal class SuggestionHintItem(
    private val suggestion: RechargeSuggestion,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Text(
            text = "分 ${suggestion.suggestedAmounts.size} 步充值，每笔不超过 ¥%.0f".format(
                suggestion.maxRechargeAmount,
            ),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
