package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * A commission withdrawal and its review state.
 */
@Serializable
data class WithdrawalRequest(
    val id: String = "",
    val amount: Double = 0.0,
    val payoutChannel: String = "",
    val status: String = "",
    val createdAt: String = "",
)
