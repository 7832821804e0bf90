/*
 * Shows one centered line of muted small guidance text as a lazy list item. The text is built by
 * formatting the suggestion's productAmount into GUIDE_FORMAT.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.ralneria.android.promotion.RechargeSuggestion

internal class BalanceRechargeSuggestionItem(
    private val suggestion: RechargeSuggestion,
) {
    @Composable
    fun LazyItemScope.Render() {
        Text(
            String.format(GUIDE_FORMAT, suggestion.productAmount),
            modifier = Modifier.fillMaxWidth(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
    private companion object {
        /**
         * %.2f rounds to two decimals, so 12.5 becomes ¥12.50. productAmount must be a
         * floating-point or BigDecimal value, or String.format throws. Formatting uses the default
         * locale.
         */
        const val GUIDE_FORMAT = "将使用余额一次性支付 ¥%.2f，支付后立即到账。"
    }
}
