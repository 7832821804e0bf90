/*
 * Wraps AccountViewModel.claimFreeTrial as a no-argument callback that forwards each call
 * unchanged.
 */
package com.ralneria.android

import com.ralneria.android.account.AccountViewModel

internal class RalneRiaRootClaimFreeTrial(
    private val viewModel: AccountViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.claimFreeTrial()
    }
}
