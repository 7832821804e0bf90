/*
 * Renders the transaction row at a given index of a fixed list; the index must lie within items,
 * or the lookup throws.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralneria.android.promotion.BalanceTransaction

internal class BalanceWalletItemContent(
    private val items: List<BalanceTransaction>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val transaction = items[index]
        WalletTransactionRow(transaction = transaction)
    }
}
