/*
 * Asks the authenticated API to claim a free trial and returns the resulting license summary.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.LicenseSummary

internal suspend fun AccountViewModel.claimFreeTrialRequest(): LicenseSummary =
    serverClient.authenticatedApi.claimFreeTrial()
