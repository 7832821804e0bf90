/*
 * Requests one paged result of referral invitations from the authenticated API through the view
 * model's client.
 */
package com.ralneria.android.promotion

internal class InvitationsFetch(
    private val viewModel: PromotionViewModel,
) {
    suspend operator fun invoke(): PagedResult<ReferralInvitation> =
            viewModel.client.authenticatedApi.invitations()
}
