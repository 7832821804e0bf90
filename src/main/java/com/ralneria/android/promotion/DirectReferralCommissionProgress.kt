/*
 * Holds one referred user's commission standing: valid paid amount, current tier and rate, and
 * distance to the next tier; defaults let decoding tolerate absent keys.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class DirectReferralCommissionProgress(
    val referredUserId: String = "",
    val referredUserName: String = "",
    val validPaidAmount: Double = 0.0,
    val currentTier: Int = 0,
    val currentRatePercent: Double = 0.0,
    val nextTierMinimumValidPaidAmount: Double? = null,
    val nextTierRatePercent: Double? = null,
    val amountToNextTier: Double = 0.0,
    val tierProgressPercent: Double = 0.0
)
