package com.ralneria.android.promotion

/**
 * When commissions are disabled, no request is made and a default overview is returned.
 */
internal class CommissionLoader(
    private val commissionEnabled: Boolean,
    private val viewModel: PromotionViewModel,
) {
    // An all-default overview stands in when commissions are disabled.
    suspend operator fun invoke(): CommissionOverview =
            if (commissionEnabled) viewModel.client.callWithRetry { CommissionFetch(viewModel).invoke() } else CommissionOverview()
}
