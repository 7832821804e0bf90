/*
 * Serializable request body carrying a legal name, an identity number and an idempotency key.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class SubmitRealNameRequest(
    val legalName: String,
    val identityNumber: String,
    val idempotencyKey: String
)
