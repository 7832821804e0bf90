/*
 * Loads the points overview by running fetchMarketingPoints inside client.callWithRetry.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadMarketingPoints(): MarketingPointsOverview {
    return client.callWithRetry { fetchMarketingPoints() }
}
