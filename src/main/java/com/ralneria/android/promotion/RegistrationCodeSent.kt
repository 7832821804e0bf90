package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * The server sent an e-mail code; retryAfter says when another may be asked for.
 */
@Serializable
data class RegistrationCodeSent(
    @Serializable(with = RetryAfterSecondsSerializer::class)
    val retryAfter: String? = null,
)
