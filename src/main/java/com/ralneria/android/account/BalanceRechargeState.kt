package com.ralneria.android.account

import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.RechargeOrder
import com.ralneria.android.promotion.RechargeSuggestion

/**
 * The balance-recharge page: the product being bought, the recharge suggestion, the recharge order
 * in progress and the purchase with balance. completedAmounts are the recharges paid on this page.
 */
data class BalanceRechargeState(
    val productCode: String = "",
    val timedHours: Int? = null,
    val productName: String = "",
    val loading: Boolean = false,
    val errorMessage: String? = null,
    val suggestion: RechargeSuggestion? = null,
    val orderCreating: Boolean = false,
    val orderPolling: Boolean = false,
    val orderChecking: Boolean = false,
    val orderPaid: Boolean = false,
    val orderCreationUncertain: Boolean = false,
    val purchasing: Boolean = false,
    val purchasePaid: Boolean = false,
    val purchaseOrder: PaymentOrder? = null,
    val notice: String? = null,
    val currentOrder: RechargeOrder? = null,
    val completedAmounts: List<Double> = emptyList(),
)
