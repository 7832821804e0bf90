/*
 * Creates a payment order for a product code through the authenticated API, with no callWithRetry
 * wrapper.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.CreatePaymentOrderRequest
import com.ralneria.android.promotion.PaymentOrder

/**
 * timedHours is nullable and goes into CreatePaymentOrderRequest as given, null included.
 */
internal suspend fun AccountViewModel.requestPaymentOrder(productCode: String, timedHours: Int?): PaymentOrder =
    serverClient.authenticatedApi.createPaymentOrder(CreatePaymentOrderRequest(productCode, timedHours))
