/*
 * Serializable payload carrying the current password and its replacement.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized field keys.
 */
@Serializable
data class ChangePasswordRequest(
    val currentPassword: String,
    val newPassword: String,
)
