/*
 * Serializable pair of a product code and an optional hour count, null when absent.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class BalancePurchaseRequest(val productCode: String, val timedHours: Int? = null)
