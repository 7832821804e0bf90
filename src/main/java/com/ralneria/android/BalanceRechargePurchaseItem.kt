/*
 * Renders a full-width purchase button as a lazy list item, driven by the BalanceRechargeState and
 * the onPurchase callback given at construction. While state.purchasing is true, the button is
 * disabled and shows a small white spinner beside an in-progress label. Otherwise it shows a bold
 * label that ends with displayName. Render extends LazyItemScope, so it can only be called from a
 * lazy list's item content.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.ralneria.android.account.BalanceRechargeState

internal class BalanceRechargePurchaseItem(
    private val state: BalanceRechargeState,
    private val onPurchase: () -> Unit,
    private val displayName: String,
) {
    @Composable
    fun LazyItemScope.Render() {
        Button(
            onClick = onPurchase,
            enabled = !state.purchasing,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = RechargeGreen),
            contentPadding = PaddingValues(vertical = 14.dp),
        ) {
            if (state.purchasing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                // The 8dp gap keeps the 18dp spinner from touching the label text.
                Spacer(Modifier.width(8.dp))
                Text("正在开通…")
            } else {
                Text(
                    "立即开通$displayName",
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}
