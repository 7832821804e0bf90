/*
 * Serializable record whose fields all default, so decoding accepts input missing any of them;
 * only referenceId may be null.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class BalanceTransaction(
    val transactionId: String = "",
    val type: String = "",
    val amount: Double = 0.0,
    val balanceAfter: Double = 0.0,
    val referenceId: String? = null,
    val description: String = "",
    val createdAt: String = "",
)
