/*
 * Draws the small semibold "buy again" label for a plan card in the theme's labelSmall style. It
 * uses the plan palette's onCtaAmber colour, with 6 dp horizontal and 2 dp vertical padding.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class PlanRepurchaseLabel(private val planColors: PlanSemanticColors) {
    @Composable
    operator fun invoke() {
        Text(
            text = "重新购买",
            style = MaterialTheme.typography.labelSmall,
            color = planColors.onCtaAmber,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
