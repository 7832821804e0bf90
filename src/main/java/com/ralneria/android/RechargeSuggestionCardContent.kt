/*
 * Lays out the body of the suggestion card in a padded column. The headline either says the
 * balance already covers the product or states how much is still missing. Below it sit a progress
 * bar driven by the caller's animated state and a footer that sets the recharged balance against
 * the product's full price.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralneria.android.promotion.RechargeSuggestion

/**
 * Card body for a recharge suggestion, invoked from ElevatedCard's ColumnScope content.
 */
internal class RechargeSuggestionCardContent(
    private val suggestion: RechargeSuggestion,
    private val displayName: String,
    private val animatedProgress: State<Float>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // If the balance already covers the product, the shortfall is never mentioned. The
            // card shows a green success headline and a one-tap opening message instead.
            if (suggestion.canPurchaseWithBalance) {
                Text(
                    text = "余额已凑齐 🎉",
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                    color = RechargeGreen,
                )
                Text(
                    text = "无需再支付，一键开通「$displayName」。",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            } else {
                // Amounts use %.2f with the default locale, so a shortfall of 12.5 renders as
                // ¥12.50.
                Text(
                    text = "距离「%s」还差 ¥%.2f".format(displayName, suggestion.shortfall),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold,
                )
                // The line about what has already been recharged appears only when the balance is
                // positive. At zero, only the shortfall headline is shown.
                if (suggestion.balance > 0) {
                    Text(
                        text = "您已充值 ¥%.2f，再充 ¥%.2f 即可开通".format(
                            suggestion.balance,
                            suggestion.shortfall,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.primary,
                    )
                }
            }
            // The progress value is read inside the lambda, so each animation frame updates the
            // bar without recomposing the texts around it.
            LinearProgressIndicator(
                progress = { animatedProgress.value },
                modifier = Modifier.fillMaxWidth(),
                color = RechargeGreen,
            )
            // SpaceBetween puts the recharged balance at the left edge and the total price at the
            // right edge, both aligned to the top.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = "已充值 ¥%.2f".format(suggestion.balance),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = "共需 ¥%.2f".format(suggestion.productAmount),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
