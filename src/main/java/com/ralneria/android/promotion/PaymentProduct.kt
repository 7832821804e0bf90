/*
 * Holds one payment product's fields as an immutable value that kotlinx.serialization can encode
 * and decode.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding treats each key as optional and fills absent ones with
 * empty strings, false or null.
 */
@Serializable
data class PaymentProduct(
    val productCode: String = "",
    val name: String = "",
    val amount: Double? = null,
    val originalAmount: Double? = null,
    val type: String = "",
    val durationValue: Int? = null,
    val durationUnit: Int? = null,
    val isPermanent: Boolean = false,
    val timedHours: Int? = null,
    val isRecommended: Boolean = false
)
