/*
 * Serializable data holder: only sessionExpiresAt is required, and every other key takes its
 * default when missing from the input.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatResponse(
    val sessionExpiresAt: String,
    val licenseExpiresAt: String? = null,
    val billingMode: String = "Calendar",
    val timedRemainingSeconds: Long = 0,
    val status: String = "Active"
)
