/*
 * Turns a per-transaction key function into the index-based key function a lazy list uses.
 */
package com.ralneria.android

import com.ralneria.android.promotion.BalanceTransaction

internal class BalanceWalletKeyLambda(
    private val key: (BalanceTransaction) -> Any,
    private val items: List<BalanceTransaction>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
