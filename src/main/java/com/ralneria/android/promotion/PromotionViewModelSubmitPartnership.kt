package com.ralneria.android.promotion

/** Submits a partnership application; blank optional text fields are sent as null. */
internal suspend fun PromotionViewModel.submitPartnershipApplication(
    resourceType: String,
    resourceScale: String,
    promotionExperience: String,
    expectedMonthlyReferrals: Int?,
    contactName: String,
    contactInformation: String,
    idempotencyKey: String,
): PartnershipApplication = client.authenticatedApi.submitPartnership(
    PartnershipApplicationRequest(
        resourceType = resourceType.trim(),
        resourceScale = resourceScale.trim().takeIf { it.isNotEmpty() },
        promotionExperience = promotionExperience.trim().takeIf { it.isNotEmpty() },
        expectedMonthlyReferrals = expectedMonthlyReferrals,
        contactName = contactName.trim(),
        contactInformation = contactInformation.trim(),
        idempotencyKey = idempotencyKey,
    ),
    idempotencyKey = idempotencyKey,
)
