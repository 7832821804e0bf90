/*
 * Fetches the referral link through the client's authenticated API, with no retry.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchReferralLink(): ReferralLink {
    return client.authenticatedApi.referralLink()
}
