package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * One commission tier: the valid paid amount that reaches it and its rate.
 */
@Serializable
data class CommissionTierRule(
    val tier: Int = 0,
    val minimumValidPaidAmount: Double = 0.0,
    val ratePercent: Double = 0.0,
)
