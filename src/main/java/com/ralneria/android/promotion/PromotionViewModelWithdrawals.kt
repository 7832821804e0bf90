/*
 * Loads the user's withdrawal requests, with retry through the client.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.loadWithdrawals(commissionEnabled: Boolean): List<WithdrawalRequest> {
    // When commission is off, no network call is made.
    if (!commissionEnabled) return emptyList()
    return client.callWithRetry { client.authenticatedApi.withdrawals() }
}
