/*
 * Requests a recharge suggestion for a product code; timedHours is nullable and is passed through
 * unchanged, null included.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.RechargeSuggestion

internal suspend fun AccountViewModel.fetchRechargeSuggestion(
    productCode: String,
    timedHours: Int?,
): RechargeSuggestion = serverClient.authenticatedApi.rechargeSuggestion(
    productCode,
    timedHours,
)
