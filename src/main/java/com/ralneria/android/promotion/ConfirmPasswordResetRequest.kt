/*
 * Serializable holder of an email, code and new password, encodable with kotlinx.serialization.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmPasswordResetRequest(
    val email: String,
    val code: String,
    val newPassword: String,
)
