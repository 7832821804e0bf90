/*
 * Fetches the points overview directly from the authenticated API, with no wrapping or status
 * check.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchMarketingPoints(): MarketingPointsOverview {
    return client.authenticatedApi.points()
}
