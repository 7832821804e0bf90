/*
 * Wraps AccountViewModel.dismissActivityReward as a no-argument callback, so each invocation makes
 * one dismissal call.
 */
package com.ralneria.android

import com.ralneria.android.account.AccountViewModel

internal class RalneRiaRootDismissActivityReward(
    private val viewModel: AccountViewModel
) : Function0<Unit> {
    override fun invoke() {
        viewModel.dismissActivityReward()
    }
}
