/*
 * Serializable withdrawal payload: an amount, payout channel and account, plus an idempotency key
 * string.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CreateWithdrawalRequest(
    val amount: Double,
    val payoutChannel: String,
    val payoutAccount: String,
    val idempotencyKey: String,
)
