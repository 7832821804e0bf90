/*
 * Re-requests a payment order by its own order id and returns the server's response.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentOrder

internal suspend fun AccountViewModel.fetchPaymentOrderForRefresh(current: PaymentOrder): PaymentOrder {
    return serverClient.authenticatedApi.paymentOrder(current.orderId)
}
