/*
 * Holds a user's referral summary and reward settings as a kotlinx-serializable value. Every field
 * has a default, so decoding still succeeds when the payload omits any key.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * A missing optional field becomes null. A missing segment becomes "Newcomer", and a missing
 * welfare becomes a PromotionWelfareSummary built with its own defaults.
 */
@Serializable
data class ReferralOverview(
    val referralCode: String = "",
    val pointsBalance: Int = 0,
    val todaySuccessfulReferrals: Int = 0,
    val totalSuccessfulReferrals: Int = 0,
    val referralLink: String? = null,
    val channel: String? = null,
    val attributionExpiresAt: String? = null,
    val segment: String = "Newcomer",
    val welfare: PromotionWelfareSummary = PromotionWelfareSummary(),
    val registrationPoints: Int = 50,
    val firstPaymentPoints: Int = 80,
    val referredActivityHours: Int = 2,
    val pointsPerTimedHour: Int = 100,
    val timedHoursPerRedemptionUnit: Int = 3,
    val commissionEnabled: Boolean = false,
    val commissionApplicationStatus: String? = null
)
