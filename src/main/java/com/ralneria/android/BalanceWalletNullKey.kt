/*
 * Key function that ignores its argument and always returns null.
 */
package com.ralneria.android

internal object BalanceWalletNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
