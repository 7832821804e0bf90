/*
 * Sets the purchase button's label, showing a waiting message while purchaseBusy is true and the
 * order text otherwise.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.PurchaseButtonLabel(purchaseBusy: Boolean) {
    Text(
        text = if (purchaseBusy) "正在确认支付方案…" else "立即下单",
        fontWeight = FontWeight.SemiBold,
    )
}
