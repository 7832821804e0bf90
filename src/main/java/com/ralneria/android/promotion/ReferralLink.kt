/*
 * Serializable referral link; every field has a default, so decoding tolerates absent keys.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class ReferralLink(
    val url: String = "",
    val referralCode: String = "",
    val channel: String? = null,
    val attributionExpiresAt: String? = null,
)
