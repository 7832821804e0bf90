/*
 * Loads the referral link by passing fetchReferralLink, with a fixed label, to optional.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadReferralLink(): PromotionViewModel.OptionalResult<ReferralLink> {
    return optional("推荐链接") { fetchReferralLink() }
}
