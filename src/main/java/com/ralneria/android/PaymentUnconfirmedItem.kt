/*
 * Shows a list item styled as an error card. It warns that an earlier payment's outcome is
 * unconfirmed and offers a button that calls the account view model's resolveUncertainPayment. The
 * caller owns the paymentResolving state, and this item only reads it.
 */
package com.ralneria.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralneria.android.account.AccountViewModel

internal class PaymentUnconfirmedItem(private val viewModel: AccountViewModel, private val paymentResolving: State<Boolean>) {
    @Composable internal fun Content(item: LazyItemScope) = with(item) {
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.errorContainer)) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The message asks the user to look up the order first so they do not pay twice.
                Text("上一笔支付结果未确认，请先查询订单，避免重复支付。", color = MaterialTheme.colorScheme.onErrorContainer)
                // Disabled while a lookup of the pending order is already running
                Button(onClick = viewModel::resolveUncertainPayment, enabled = !paymentResolving.value) {
                    // Uses the same flag as the enabled check, so the label shows the in-progress
                    // text exactly while the button is disabled.
                    Text(if (paymentResolving.value) "正在查询…" else "查询订单")
                }
            }
        }
    }
}
