/*
 * Requests one paged result of commission ledger entries from the authenticated API through the
 * view model's client.
 */
package com.ralneria.android.promotion

internal class CommissionLedgerFetch(
    private val viewModel: PromotionViewModel,
) {
    suspend operator fun invoke(): PagedResult<CommissionLedgerEntry> =
            viewModel.client.authenticatedApi.commissionLedger()
}
