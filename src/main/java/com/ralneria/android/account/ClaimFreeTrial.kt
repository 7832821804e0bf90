package com.ralneria.android.account

import com.ralneria.android.promotion.LicenseSummary

/**
 * Returns the license as updated by the server after the trial is claimed.
 */
private suspend fun AccountViewModel.claimFreeTrial(): LicenseSummary =
    serverClient.authenticatedApi.claimFreeTrial()
