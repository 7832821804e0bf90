/*
 * Loads the list of payment products by wrapping the authenticated paymentProducts() call in
 * serverClient.callWithRetry.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentProduct

internal suspend fun AccountViewModel.loadPaymentProducts(): List<PaymentProduct> =
    serverClient.callWithRetry { serverClient.authenticatedApi.paymentProducts() }
