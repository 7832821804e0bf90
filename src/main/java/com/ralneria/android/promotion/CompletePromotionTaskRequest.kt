/*
 * Serializable payload whose only field, requestId, is required when decoding.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CompletePromotionTaskRequest(
    val requestId: String,
)
