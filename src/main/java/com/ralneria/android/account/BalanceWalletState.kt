package com.ralneria.android.account

import com.ralneria.android.promotion.BalanceInfo
import com.ralneria.android.promotion.BalanceTransaction

/**
 * The wallet page: the balance and the paged transactions. As with MyOrdersState, the loading flags
 * and the two errors are independent, so first load, refresh and load-more show separately.
 */
data class BalanceWalletState(
    val balance: BalanceInfo? = null,
    val transactions: List<BalanceTransaction> = emptyList(),
    val page: Int = 0,
    val totalCount: Int = 0,
    val hasNextPage: Boolean = false,
    val initialLoading: Boolean = false,
    val refreshing: Boolean = false,
    val loadingMore: Boolean = false,
    val initialError: String? = null,
    val loadMoreError: String? = null,
)
