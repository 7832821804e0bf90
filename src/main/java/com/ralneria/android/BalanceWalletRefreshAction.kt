/*
 * Function object that triggers the view model's refresh each time it is invoked.
 */
package com.ralneria.android

import com.ralneria.android.account.BalanceWalletViewModel

internal class BalanceWalletRefreshAction(
    private val viewModel: BalanceWalletViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
