/*
 * Loads the commission ledger only when commissions are enabled, routing the fetch through
 * viewModel.optional under a fixed label.
 */
package com.ralneria.android.promotion

internal class CommissionLedgerLoader(
    private val commissionEnabled: Boolean,
    private val viewModel: PromotionViewModel,
) {
    /**
     * When commissions are disabled, no request is made and a default-constructed OptionalResult
     * is returned instead.
     */
    suspend operator fun invoke(): PromotionViewModel.OptionalResult<PagedResult<CommissionLedgerEntry>> = if (commissionEnabled) viewModel.optional("佣金流水") {
        CommissionLedgerFetch(viewModel).invoke()
    } else PromotionViewModel.OptionalResult()
}
