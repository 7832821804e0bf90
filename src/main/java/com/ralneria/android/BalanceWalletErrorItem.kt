/*
 * Shows the initial-load error as a lazy list item, with its retry callback bound to the view
 * model.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.ralneria.android.account.BalanceWalletState
import com.ralneria.android.account.BalanceWalletViewModel

internal class BalanceWalletErrorItem(
    private val viewModel: BalanceWalletViewModel,
    private val state: State<BalanceWalletState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        WalletListError(
            message = state.value.initialError.orEmpty(),
            onRetry = remember(viewModel) { viewModel::retry }
        )
    }
}
