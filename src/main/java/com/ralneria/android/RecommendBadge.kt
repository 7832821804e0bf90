/*
 * Draws a small semibold recommendation label in the gold text colour from PlanSemanticColors. It
 * has no background or shape of its own, so any container comes from the caller.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun RecommendBadge(planColors: PlanSemanticColors) {
    // The padding is applied to the text itself, which keeps the label inset inside whatever
    // container the caller places it in.
    Text(
        text = "推荐",
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        style = MaterialTheme.typography.labelSmall,
        color = planColors.recommendGoldText,
        fontWeight = FontWeight.SemiBold,
    )
}
