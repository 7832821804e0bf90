/*
 * Loads the license summary by wrapping the authenticated license() call in
 * serverClient.callWithRetry.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.LicenseSummary

internal suspend fun AccountViewModel.loadLicense(): LicenseSummary =
    serverClient.callWithRetry { serverClient.authenticatedApi.license() }
