/*
 * Immutable snapshot of a paged, filtered order list, with separate flags and errors for first
 * load, refresh and loading more, plus the id of an order being refreshed.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentOrderListItem

data class MyOrdersState(
    val filter: OrderStatusFilter = OrderStatusFilter.ALL,
    val items: List<PaymentOrderListItem> = emptyList(),
    val page: Int = 0,
    val totalCount: Int = 0,
    val hasNextPage: Boolean = false,
    val initialLoading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val initialError: String? = null,
    val loadMoreError: String? = null,
    val refreshingOrderId: String? = null,
)
