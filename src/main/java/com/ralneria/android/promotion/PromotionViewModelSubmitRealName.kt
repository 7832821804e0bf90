package com.ralneria.android.promotion

/** Submits an already normalized real-name verification request. */
internal suspend fun PromotionViewModel.submitRealNameVerification(
    normalizedName: String,
    normalizedIdentity: String,
    idempotencyKey: String,
): RealNameVerification = client.authenticatedApi.submitRealName(
    SubmitRealNameRequest(
        legalName = normalizedName,
        identityNumber = normalizedIdentity,
        idempotencyKey = idempotencyKey,
    ),
    idempotencyKey = idempotencyKey,
)
