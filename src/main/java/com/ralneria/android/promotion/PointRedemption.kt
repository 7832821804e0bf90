/*
 * Serializable record of four values; fields missing from decoded input take their defaults.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class PointRedemption(
    val requestId: String = "",
    val points: Int = 0,
    val grantedSeconds: Long = 0L,
    val pointsBalance: Int = 0,
)
