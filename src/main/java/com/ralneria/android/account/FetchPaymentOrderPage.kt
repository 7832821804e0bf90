/*
 * Requests payment orders with fixed arguments 1, 100 and null, which callers cannot change.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentOrderListResult

internal suspend fun AccountViewModel.fetchPaymentOrderPage(): PaymentOrderListResult {
    return serverClient.authenticatedApi.paymentOrders(1, 100, null)
}
