/*
 * Fetches the referral overview straight from the authenticated API, with no retry or wrapping.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchReferralOverview(): ReferralOverview {
    return client.authenticatedApi.referral()
}
