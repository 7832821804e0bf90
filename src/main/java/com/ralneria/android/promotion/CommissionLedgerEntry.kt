package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * One commission earning or deduction.
 */
@Serializable
data class CommissionLedgerEntry(
    val id: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val description: String? = null,
    val createdAt: String = "",
)
