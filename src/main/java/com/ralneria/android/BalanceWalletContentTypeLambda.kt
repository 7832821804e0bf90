/*
 * Maps a list index to the content type of the transaction at that position; an index outside
 * items throws.
 */
package com.ralneria.android

import com.ralneria.android.promotion.BalanceTransaction

internal class BalanceWalletContentTypeLambda(
    private val contentType: (BalanceTransaction) -> Any?,
    private val items: List<BalanceTransaction>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
