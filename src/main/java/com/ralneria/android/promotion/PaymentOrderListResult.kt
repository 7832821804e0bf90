package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * One page of the account's payment orders; pages start at 1.
 */
@Serializable
data class PaymentOrderListResult(
    val items: List<PaymentOrderListItem> = emptyList(),
    val page: Int = 1,
    val totalCount: Int = 0,
    val hasNextPage: Boolean = false,
)
