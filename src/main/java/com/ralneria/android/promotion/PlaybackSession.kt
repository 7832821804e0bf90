/*
 * Serializable session state: only the token and session expiry are required, and other missing
 * fields decode to their defaults.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackSession(
    val sessionToken: String,
    val sessionExpiresAt: String,
    val licenseExpiresAt: String? = null,
    val billingMode: String = "Calendar",
    val timedRemainingSeconds: Long = 0,
    val status: String = "Active"
)
