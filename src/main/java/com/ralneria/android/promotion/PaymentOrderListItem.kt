package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * A payment order as the order list shows it.
 */
@Serializable
data class PaymentOrderListItem(
    val orderId: String = "",
    val productCode: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val createdAt: String = "",
    val paidAt: String? = null,
    val expiresAt: String = "",
)
