/*
 * Renders the other-plans section of a lazy list, reading its expand, preselection and busy flags
 * from states owned by the caller. Toggling flips the shared expand flag. A selection looks the
 * code up in the plan list, then either hands a custom-timed plan to the picker state or starts a
 * purchase through the view model.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ralneria.android.account.AccountViewModel

internal class MembershipScreenOtherPlansItem(
    private val otherPlans: List<MembershipPlan>,
    private val showAllPlans: MutableState<Boolean>,
    private val viewModel: AccountViewModel,
    private val preselectedPlanId: MutableState<String>,
    private val paymentBusy: State<Boolean>,
    private val purchaseRoutingBusy: State<Boolean>,
    private val paymentUncertain: State<Boolean>,
    private val customTimedPlan: MutableState<MembershipPlan?>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // Busy is the OR of three states, so routing true with the other two false still shows the
        // section busy.
        OtherPlansSection(
            plans = otherPlans,
            expanded = showAllPlans.value,
            preselectedPlanId = preselectedPlanId.value,
            onExpandToggle = {
                showAllPlans.value = !showAllPlans.value
            },
            onPlanSelected = { productCode ->
                val product = otherPlans.firstOrNull { it.id == productCode }
                // Custom-timed plans open their own picker instead of starting a purchase
                if (product?.isCustomTimed == true) {
                    customTimedPlan.value = product
                } else {
                    // If no plan matches the code, product is null, so the purchase starts with a
                    // null known amount and an empty name.
                    viewModel.beginPurchase(productCode, knownAmount = product?.amount, productName = product?.name.orEmpty())
                }
            },
            paymentBusy = paymentBusy.value || purchaseRoutingBusy.value || paymentUncertain.value,
        )
    }
}
