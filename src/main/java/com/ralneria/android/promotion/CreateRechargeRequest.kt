/*
 * Serializable request body holding a single recharge amount as a Double.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CreateRechargeRequest(
    val amount: Double,
)
