/*
 * Models one point-ledger record as a plain serializable value.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding; only description and expiresAt accept null.
 */
@Serializable
data class PointLedgerEntry(
    val id: String = "",
    val amount: Int = 0,
    val balanceAfter: Int = 0,
    val type: String = "",
    val source: String = "",
    val description: String? = null,
    val expiresAt: String? = null,
    val createdAt: String = "",
)
