/*
 * Loads a payment order from the authenticated API by an order id already known.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentOrder

internal suspend fun AccountViewModel.fetchPaymentOrderById(knownOrderId: String): PaymentOrder {
    return serverClient.authenticatedApi.paymentOrder(knownOrderId)
}
