package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * One week of the user's promotion results.
 */
@Serializable
data class PromotionWeeklyReport(
    val weekStart: String = "",
    val newReferrals: Int = 0,
    val paidReferrals: Int = 0,
    val pointsEarned: Int = 0,
    val commissionEarned: Double = 0.0,
)
