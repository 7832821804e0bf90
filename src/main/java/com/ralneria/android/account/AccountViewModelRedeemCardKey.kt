/*
 * Redeems a card key for a license summary in one call with no callWithRetry wrapper.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.LicenseSummary
import com.ralneria.android.promotion.RedeemCardRequest

/**
 * The key goes into RedeemCardRequest unchanged, so callers must normalize it first.
 */
internal suspend fun AccountViewModel.redeemCardKey(normalizedCardKey: String): LicenseSummary =
    serverClient.authenticatedApi.redeemCard(RedeemCardRequest(normalizedCardKey))
