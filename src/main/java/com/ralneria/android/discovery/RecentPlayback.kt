/*
 * Serializable record of one played URL; playCount defaults to 1.
 */
package com.ralneria.android.discovery

import kotlinx.serialization.Serializable

@Serializable
data class RecentPlayback(
    val title: String,
    val url: String,
    val playedAt: Long,
    val playCount: Int = 1
)
