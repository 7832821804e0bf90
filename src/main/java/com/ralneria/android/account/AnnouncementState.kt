/*
 * Bundles a loading flag with an optional announcement and an optional error message.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ClientAnnouncement

data class AnnouncementState(
    val isLoading: Boolean = false,
    val announcement: ClientAnnouncement? = null,
    val error: String? = null,
)
