/*
 * Serializable pair of a session token and an installation identifier.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class PlaybackHeartbeatRequest(
    val sessionToken: String,
    val installationId: String
)
