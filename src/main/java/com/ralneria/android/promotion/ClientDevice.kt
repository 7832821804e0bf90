/*
 * Serializable record of one client device, with string timestamps, last playback details and a
 * bound flag.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits any field still succeeds.
 */
@Serializable
data class ClientDevice(
    val id: String = "",
    val deviceName: String? = null,
    val deviceType: String? = null,
    val createdAt: String = "",
    val lastSeenAt: String = "",
    val lastPlaybackTitle: String? = null,
    val lastPlaybackAt: String? = null,
    val isBound: Boolean = false
)
