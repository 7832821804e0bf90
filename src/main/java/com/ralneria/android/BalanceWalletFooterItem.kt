/*
 * Builds the list footer from the wallet state: paging flags, the load-more error and the total
 * count, plus a load-next callback bound to the view model.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.ralneria.android.account.BalanceWalletState
import com.ralneria.android.account.BalanceWalletViewModel

internal class BalanceWalletFooterItem(
    private val viewModel: BalanceWalletViewModel,
    private val state: State<BalanceWalletState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Read once, so every footer field comes from the same state value within this
        // composition.
        val current = state.value
        WalletListFooter(
            hasNextPage = current.hasNextPage,
            loadingMore = current.loadingMore,
            loadMoreError = current.loadMoreError,
            totalCount = current.totalCount,
            onLoadNext = remember(viewModel) { viewModel::loadNextPage }
        )
    }
}
