/*
 * Holds referral and first-payment reward figures as one serializable value.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding fills keys missing from the input with zero or empty.
 */
@Serializable
data class PromotionWelfareSummary(
    val referrerPoints: Int = 0,
    val referredPoints: Int = 0,
    val referrerRewardDays: Int = 0,
    val referredRewardDays: Int = 0,
    val ruleVersion: String = "",
    val firstPaymentPoints: Int = 0,
    val referredActivityHours: Int = 0,
)
