/*
 * Serializable payment order request: a product code plus an optional timedHours, which defaults
 * to null.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CreatePaymentOrderRequest(
    val productCode: String,
    val timedHours: Int? = null
)
