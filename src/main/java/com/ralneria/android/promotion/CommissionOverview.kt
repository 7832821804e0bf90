package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Commission totals and the withdrawal rules; the no-argument form stands in when commission is off.
 */
@Serializable
data class CommissionOverview(
    val realNameStatus: String? = null,
    val availableBalance: Double = 0.0,
    val pendingAmount: Double = 0.0,
    val totalEarned: Double = 0.0,
    val minimumWithdrawalAmount: Double = 0.0,
)
