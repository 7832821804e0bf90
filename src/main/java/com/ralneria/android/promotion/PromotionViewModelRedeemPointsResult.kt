package com.ralneria.android.promotion

/**
 * The request ID is both the body key and the idempotency key, so a retry does not redeem points
 * twice.
 */
private suspend fun PromotionViewModel.redeemPointsResult(requestId: String, points: Int) =
    client.authenticatedApi.redeemPoints(
        RedeemPointsRequest(idempotencyKey = requestId, amountPoints = points),
        idempotencyKey = requestId,
    )
