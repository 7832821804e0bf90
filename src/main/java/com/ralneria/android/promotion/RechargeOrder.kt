package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * A balance recharge order; its status says whether it can still be paid.
 */
@Serializable
data class RechargeOrder(
    val orderId: String = "",
    val amount: Double = 0.0,
    val status: String = "",
    val paymentUrl: String? = null,
    val qrCodeUrl: String? = null,
) {
    /**
     * The comparison ignores case, so "pending" from the server also counts.
     */
    val isPending: Boolean get() = status.equals("Pending", ignoreCase = true)

    /**
     * Only these three states end an order unpaid. Any other non-pending status, such as Paid, is
     * neither pending nor a failure.
     */
    val isTerminalFailure: Boolean
        get() = status.equals("Failed", ignoreCase = true) ||
            status.equals("Cancelled", ignoreCase = true) ||
            status.equals("Expired", ignoreCase = true)
}
