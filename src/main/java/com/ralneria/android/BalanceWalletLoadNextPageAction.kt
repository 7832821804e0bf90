/*
 * Function object that asks the view model to load the next page each time it is invoked.
 */
package com.ralneria.android

import com.ralneria.android.account.BalanceWalletViewModel

internal class BalanceWalletLoadNextPageAction(
    private val viewModel: BalanceWalletViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.loadNextPage()
    }
}
