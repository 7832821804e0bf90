package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * The public announcement; its content is shown only while it is published.
 */
@Serializable
data class PublicAnnouncement(
    val isPublished: Boolean = false,
    val clientContent: ClientAnnouncement? = null,
)
