/*
 * Renders one row of the lazy list of recharge steps. Indices below the size of completed show
 * finished steps. Later indices map into pending, where only the first entry can be tapped and
 * shows a spinner while an order is being created.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.ralneria.android.account.BalanceRechargeState

internal class RechargeStepItems(
    private val completed: List<Double>,
    private val pending: List<Double>,
    private val busy: Boolean,
    private val state: BalanceRechargeState,
    private val onRecharge: (Double) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val stepNumber = index + 1
        if (index < completed.size) {
            RechargeStepCompletedRow(stepNumber = stepNumber, amount = completed[index])
        } else {
            // Pending steps follow the completed ones; only the first pending step is actionable.
            val pendingIndex = index - completed.size
            // For example, with 2 completed and 3 pending, index 2 gives pendingIndex 0, step 3
            // and the current button.
            RechargeStepButton(
                stepNumber = stepNumber,
                amount = pending[pendingIndex],
                isCurrent = pendingIndex == 0,
                enabled = pendingIndex == 0 && !busy,
                isLoading = state.orderCreating && pendingIndex == 0,
                onClick = { onRecharge(pending[pendingIndex]) },
            )
        }
    }
}
