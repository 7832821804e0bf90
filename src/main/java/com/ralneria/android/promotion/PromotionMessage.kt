package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * A promotion-centre message. The body falls back to the summary when the server sends no body.
 */
@Serializable
data class PromotionMessage(
    val id: String = "",
    val messageType: String = "",
    val title: String = "",
    val summary: String? = null,
    val body: String? = null,
    val isRead: Boolean = false,
    val createdAt: String = "",
) {
    /**
     * A whitespace-only body also falls back; with no summary either, the result is an empty
     * string.
     */
    val effectiveBody: String get() = body?.takeIf { it.isNotBlank() } ?: summary.orEmpty()
}
