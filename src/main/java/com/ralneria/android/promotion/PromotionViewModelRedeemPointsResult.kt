/*
 * Redeems points through the authenticated API, with the request id also used as the idempotency
 * key.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.redeemPointsResult(requestId: String, points: Int) =
    client.authenticatedApi.redeemPoints(
        RedeemPointsRequest(requestId = requestId, points = points),
        idempotencyKey = requestId,
    )
