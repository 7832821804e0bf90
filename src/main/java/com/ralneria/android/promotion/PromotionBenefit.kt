/*
 * Describes one promotion benefit as a serializable value whose fields all have defaults.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Fields absent from decoded input take their defaults, so status becomes Pending.
 */
@Serializable
data class PromotionBenefit(
    val id: String = "",
    val type: String = "",
    val description: String? = null,
    val status: String = "Pending",
    val points: Int = 0,
    val grantedSeconds: Long = 0,
    val expiresAt: String? = null,
)
