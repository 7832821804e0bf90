/*
 * Serializable value that carries only an email for a password reset code.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class PasswordResetCodeRequest(
    val email: String,
)
