/*
 * Carries one page of items with its paging counts and a next-page flag.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding accepts input that omits any of them.
 */
@Serializable
data class PagedResult<T>(
    val items: List<T> = emptyList(),
    val totalCount: Int = 0,
    val pageIndex: Int = 1,
    val pageSize: Int = 20,
    val hasNextPage: Boolean = false
)
