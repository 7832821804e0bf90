/*
 * Holds a decoded API error body whose code, message and retryAfter may sit flat or nested under
 * error.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class ApiErrorEnvelope(
    val error: ApiError? = null,
    val code: String? = null,
    val message: String? = null,
    @Serializable(with = RetryAfterSecondsSerializer::class)
    val retryAfter: String? = null,
)
