/*
 * Serializable balance with update time; missing fields decode as 0.0 and null.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class BalanceInfo(
    val balance: Double = 0.0,
    val updatedAt: String? = null,
)
