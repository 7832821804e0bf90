/*
 * Submits a withdrawal of the given amount to a payout channel and account, returning the
 * WithdrawalRequest the authenticated API creates.
 */
package com.ralneria.android.promotion

internal class CreateWithdrawal(
    private val viewModel: PromotionViewModel,
    private val amount: Double,
    private val channel: String,
    private val account: String,
    private val idempotencyKey: String,
) {
    /**
     * Only the account is trimmed, so " 6222 " is sent as "6222", while amount and channel pass
     * through unchanged; idempotencyKey goes both into the body and as a separate call argument.
     */
    suspend operator fun invoke(): WithdrawalRequest =
            viewModel.client.authenticatedApi.createWithdrawal(
                CreateWithdrawalRequest(
                    amount = amount,
                    payoutChannel = channel,
                    payoutAccount = account.trim(),
                    idempotencyKey = idempotencyKey,
                ),
                idempotencyKey
            )
}
