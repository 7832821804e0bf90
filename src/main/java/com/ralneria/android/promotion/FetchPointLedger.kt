/*
 * Fetches the point ledger as a paged result straight from the authenticated API.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.fetchPointLedger(): PagedResult<PointLedgerEntry> {
    return client.authenticatedApi.pointLedger()
}
