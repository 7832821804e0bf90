/*
 * Fetches the commission rules from the authenticated API through the view model's client.
 */
package com.ralneria.android.promotion

internal class CommissionRulesFetch(
    private val viewModel: PromotionViewModel,
) {
    suspend operator fun invoke(): CommissionRules =
            viewModel.client.authenticatedApi.commissionRules()
}
