/*
 * Re-reads a payment order from the authenticated API by its orderId, with no callWithRetry
 * wrapper.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentOrder

internal suspend fun AccountViewModel.fetchPaymentOrder(order: PaymentOrder): PaymentOrder =
    serverClient.authenticatedApi.paymentOrder(order.orderId)
