/*
 * Builds one lazy-list row that passes MyRoute.ORDERS to the caller-supplied onRoute callback when
 * clicked.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.runtime.Composable

class OrdersEntryItem(private val onRoute: (MyRoute) -> Unit) {
    @Composable
    fun LazyItemScope.Show() {
        MyEntry(
            icon = Icons.Filled.ReceiptLong,
            title = "我的订单",
            detail = "支付记录、待支付订单与重新购买",
            onClick = { onRoute(MyRoute.ORDERS) }
        )
    }
}
