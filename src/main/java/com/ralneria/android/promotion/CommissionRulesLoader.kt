/*
 * Loads commission rules on every call, wrapping the fetch in viewModel.optional under a fixed
 * label so callers get an OptionalResult.
 */
package com.ralneria.android.promotion

internal class CommissionRulesLoader(
    private val viewModel: PromotionViewModel,
) {
    suspend operator fun invoke(): PromotionViewModel.OptionalResult<CommissionRules> = viewModel.optional("等级规则") {
        CommissionRulesFetch(viewModel).invoke()
    }
}
