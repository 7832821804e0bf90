/*
 * Order status choices, each holding a query string; ALL holds null.
 */
package com.ralneria.android.account

enum class OrderStatusFilter(
    val statusQuery: String?,
) {
    ALL(null),
    PENDING("Pending"),
    PAID("Paid"),
    FAILED("Failed"),
    CANCELLED("Cancelled"),
    EXPIRED("Expired"),
}
