package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * The account's playback licence as the server reports it; absent fields decode as an empty, invalid licence.
 */
@Serializable
data class LicenseSummary(
    val status: String = "",
    val isValid: Boolean = false,
    val isPermanent: Boolean = false,
    val expiresAt: String? = null,
    val activityExpiresAt: String? = null,
    val timedRemainingSeconds: Long = 0,
    val boundDevices: Int = 0,
    val maxDevices: Int = 0,
    val activityTotalSeconds: Long = 0,
)
