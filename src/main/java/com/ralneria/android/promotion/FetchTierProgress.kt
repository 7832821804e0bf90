/*
 * Fetches tier progress unconditionally; the commission check happens in loadTierProgress.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchTierProgress(): CommissionTierProgress {
    return client.authenticatedApi.tierProgress()
}
