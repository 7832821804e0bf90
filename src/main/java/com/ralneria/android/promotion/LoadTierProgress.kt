package com.ralneria.android.promotion

/**
 * When commission is disabled, no request is made and default progress returns immediately.
 */
internal suspend fun PromotionViewModel.loadTierProgress(commissionEnabled: Boolean): CommissionTierProgress {
    // Without commission there is nothing to fetch; use the default (empty) progress.
    if (!commissionEnabled) {
        return CommissionTierProgress()
    }
    return client.callWithRetry { fetchTierProgress() }
}
