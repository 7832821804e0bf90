/*
 * Serializable playback session request that requires only installationId; every other field is
 * nullable or defaulted, with useTimedLicense false and deviceType "Android".
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CreatePlaybackSessionRequest(
    val installationId: String,
    val deviceName: String? = null,
    val useTimedLicense: Boolean = false,
    val pageUrl: String? = null,
    val pageTitle: String? = null,
    val deviceType: String = "Android"
)
