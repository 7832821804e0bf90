/*
 * Loads the referral overview through the client's callWithRetry and returns it bare, not as
 * OptionalResult.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadReferralOverview(): ReferralOverview {
    return client.callWithRetry { fetchReferralOverview() }
}
