package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * A payment order. Pending orders carry the payment link and QR code address.
 */
@Serializable
data class PaymentOrder(
    val orderId: String = "",
    val productCode: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val paymentUrl: String? = null,
    val qrCodeUrl: String? = null,
    val createdAt: String = "",
    val paidAt: String? = null,
    val expiresAt: String = "",
)
