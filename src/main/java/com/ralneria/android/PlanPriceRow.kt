/*
 * Lays out a membership plan's price area as items of a flow row: the current price, an optional
 * struck-through original amount and an optional saving chip, all aligned to the row's bottom. The
 * price text comes ready-made from the plan; the two amounts are formatted here to two decimals.
 * The original amount needs both originalAmount and saveAmount to be non-null, while the chip
 * needs only saveAmount.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

@Composable
internal fun FlowRowScope.PlanPriceRow(
    plan: MembershipPlan,
    planColors: PlanSemanticColors,
) {
    // With softWrap off and one line at most, the price never breaks inside itself, so the flow
    // row moves it whole to the next line when space runs out.
    Text(
        text = plan.price,
        modifier = Modifier.align(Alignment.Bottom),
        style = MaterialTheme.typography.headlineSmall,
        color = planColors.saveRed,
        fontWeight = FontWeight.Bold,
        softWrap = false,
        maxLines = 1,
    )
    plan.originalAmount?.let { originalAmount ->
        // The struck-through original price is only shown when there is a saving.
        if (plan.saveAmount != null) {
            // For example, an originalAmount of 99.0 is shown as "¥99.00".
            Text(
                text = "¥%.2f".format(originalAmount),
                modifier = Modifier.align(Alignment.Bottom),
                style = MaterialTheme.typography.bodySmall,
                textDecoration = TextDecoration.LineThrough,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
    // The chip depends only on saveAmount, so it can appear even when originalAmount is null. For
    // example, 12.5 gives "省 ¥12.50".
    plan.saveAmount?.let { saveAmount ->
        Surface(
            modifier = Modifier.align(Alignment.Bottom),
            shape = RoundedCornerShape(4.dp),
            color = planColors.saveRedContainer,
        ) {
            // The padding is on the text inside the Surface, so the red container extends around
            // the label.
            Text(
                text = "省 ¥%.2f".format(saveAmount),
                modifier = Modifier.padding(horizontal = 5.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall,
                color = planColors.saveRed,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}
