/*
 * Draws the balance card as a lazy list item from the current wallet state, with its refresh
 * callback routed to the view model.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.ralneria.android.account.BalanceWalletState
import com.ralneria.android.account.BalanceWalletViewModel

internal class BalanceWalletCardItem(
    private val viewModel: BalanceWalletViewModel,
    private val state: State<BalanceWalletState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WalletBalanceCard(
            state = state.value,
            onRefresh = remember(viewModel) { viewModel::refresh }
        )
    }
}
