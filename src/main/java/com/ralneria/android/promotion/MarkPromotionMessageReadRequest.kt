/*
 * Serializable request body holding one optional idempotency key, left null when omitted.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class MarkPromotionMessageReadRequest(
    val idempotencyKey: String? = null,
)
