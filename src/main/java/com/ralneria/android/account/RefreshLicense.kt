/*
 * Fetches the current license summary from the authenticated API and returns it without keeping a
 * copy here.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.LicenseSummary

internal suspend fun AccountViewModel.refreshLicense(): LicenseSummary =
    serverClient.authenticatedApi.license()
