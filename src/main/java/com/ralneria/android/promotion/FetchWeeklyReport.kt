/*
 * Fetches the weekly promotion report from the authenticated API in one call.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchWeeklyReport(): PromotionWeeklyReport {
    return client.authenticatedApi.weeklyReport()
}
