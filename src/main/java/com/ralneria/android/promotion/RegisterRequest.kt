package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Registration details; the server e-mails a code that confirms them.
 */
@Serializable
data class RegisterRequest(
    val userName: String,
    val email: String,
    val password: String,
    val referralCode: String? = null,
)
