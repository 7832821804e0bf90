/*
 * Function object that calls the view model's retry each time it is invoked.
 */
package com.ralneria.android

import com.ralneria.android.account.BalanceWalletViewModel

internal class BalanceWalletRetryAction(
    private val viewModel: BalanceWalletViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.retry()
    }
}
