/*
 * Loads the full payment order for a list entry, looking it up by that entry's order id.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PaymentOrderListItem

internal suspend fun AccountViewModel.fetchCandidatePaymentOrder(candidate: PaymentOrderListItem): PaymentOrder {
    return serverClient.authenticatedApi.paymentOrder(candidate.orderId)
}
