package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * The identifier is a user name or an e-mail address.
 */
@Serializable
data class LoginRequest(
    val identifier: String,
    val password: String,
)
