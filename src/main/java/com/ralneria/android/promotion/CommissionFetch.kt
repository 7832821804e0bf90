/*
 * Fetches the commission overview from the authenticated API through the view model's client.
 */
package com.ralneria.android.promotion

internal class CommissionFetch(
    private val viewModel: PromotionViewModel,
) {
    suspend operator fun invoke(): CommissionOverview =
            viewModel.client.authenticatedApi.commission()
}
