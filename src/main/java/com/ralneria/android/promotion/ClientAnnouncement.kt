package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Announcement text with its attached images.
 */
@Serializable
data class ClientAnnouncement(
    val text: String = "",
    val images: List<ClientAnnouncementImage> = emptyList(),
)
