package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * One page of balance transactions; pages start at 1.
 */
@Serializable
data class BalanceTransactionListResult(
    val items: List<BalanceTransaction> = emptyList(),
    val page: Int = 1,
    val totalCount: Int = 0,
    val hasNextPage: Boolean = false,
)
