/*
 * Serializable image record; url and alt default to empty, width and height to null.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class ClientAnnouncementImage(
    val url: String = "",
    val alt: String = "",
    val width: Int? = null,
    val height: Int? = null,
)
