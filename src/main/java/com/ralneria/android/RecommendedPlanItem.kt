/*
 * Turns shared purchase state into a recommended-plan card for one lazy-list item. The card
 * updates whenever the caller's state holders change. Tapping purchase starts a purchase through
 * the view model with the plan's id, amount and name.
 */
package com.ralneria.android

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ralneria.android.account.AccountViewModel

internal class RecommendedPlanItem(
    private val recommendedPlan: MembershipPlan,
    private val viewModel: AccountViewModel,
    private val frequentUse: MutableState<Boolean>,
    private val preselectedPlanId: MutableState<String>,
    private val paymentBusy: State<Boolean>,
    private val purchaseRoutingBusy: State<Boolean>,
    private val paymentUncertain: State<Boolean>,
) {
    @Composable internal fun Content(item: LazyItemScope) {
        RecommendedPlanCard(
            plan = recommendedPlan,
            frequentUse = frequentUse.value,
            selected = recommendedPlan.id == preselectedPlanId.value,
            busy = paymentBusy.value || purchaseRoutingBusy.value || paymentUncertain.value,
            onPurchase = { viewModel.beginPurchase(recommendedPlan.id, knownAmount = recommendedPlan.amount, productName = recommendedPlan.name) },
        )
    }
}
