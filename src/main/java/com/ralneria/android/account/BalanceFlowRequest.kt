/*
 * Names a product by code, with optional hours and a name that defaults to empty.
 */
package com.ralneria.android.account

data class BalanceFlowRequest(
    val productCode: String,
    val timedHours: Int? = null,
    val productName: String = "",
)
