/*
 * Immutable snapshot of the signed-in account, its license, products and devices, plus flags for a
 * stored session and an ongoing restore.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ClientDevice
import com.ralneria.android.promotion.ClientMe
import com.ralneria.android.promotion.LicenseSummary
import com.ralneria.android.promotion.PaymentProduct

data class ServerAccountState(
    val account: ClientMe? = null,
    val license: LicenseSummary? = null,
    val products: List<PaymentProduct> = emptyList(),
    val devices: List<ClientDevice> = emptyList(),
    val hasStoredSession: Boolean = false,
    val isRestoring: Boolean = false,
) {
    /**
     * Derived only from account, so a stored session alone does not count.
     */
    val isAuthenticated: Boolean
        get() = account != null
}
