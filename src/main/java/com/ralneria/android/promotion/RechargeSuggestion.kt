/*
 * Holds a serializable recharge suggestion; every property has a default, so kotlinx decoding
 * fills any missing key with that default.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class RechargeSuggestion(
    val productCode: String = "",
    val productAmount: Double = 0.0,
    val balance: Double = 0.0,
    val shortfall: Double = 0.0,
    val canPurchaseWithBalance: Boolean = false,
    val maxRechargeAmount: Double = 1000.0,
    val suggestedAmounts: List<Double> = emptyList()
)
