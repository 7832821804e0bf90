/*
 * Holds one partnership application as an immutable serializable value.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Scale, experience and expected monthly referrals are the only fields that may be null.
 */
@Serializable
data class PartnershipApplicationRequest(
    val resourceType: String,
    val resourceScale: String?,
    val promotionExperience: String?,
    val expectedMonthlyReferrals: Int?,
    val contactName: String,
    val contactInformation: String,
    val idempotencyKey: String,
)
