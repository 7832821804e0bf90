/*
 * Shows an entitlement's call-to-action label in semibold: a prompt to renew when the entitlement
 * is present, otherwise a prompt to subscribe.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
private fun RowScope.EntitlementStatusText(entitlement: EntitlementView) {
    Text(
        text = if (entitlement.present) "立即续费 · 权益不间断" else "开通会员 · 解锁完整播放",
        fontWeight = FontWeight.SemiBold,
    )
}
