/*
 * Builds one lazy-list row that passes MyRoute.WALLET to onRoute on click, leaving the screen
 * change to whoever supplied the callback.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.runtime.Composable

class WalletEntryItem(private val onRoute: (MyRoute) -> Unit) {
    @Composable
    fun LazyItemScope.Show() {
        MyEntry(
            icon = Icons.Filled.AccountBalanceWallet,
            title = "我的余额",
            detail = "余额充值记录与每笔收支明细",
            onClick = { onRoute(MyRoute.WALLET) }
        )
    }
}
