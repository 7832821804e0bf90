/*
 * Loads referral invitations on every call, wrapping the fetch in viewModel.optional under a fixed
 * label so callers get an OptionalResult.
 */
package com.ralneria.android.promotion

internal class InvitationsLoader(
    private val viewModel: PromotionViewModel,
) {
    suspend operator fun invoke(): PromotionViewModel.OptionalResult<PagedResult<ReferralInvitation>> = viewModel.optional("邀请记录") {
        InvitationsFetch(viewModel).invoke()
    }
}
