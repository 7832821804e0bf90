/*
 * Serializable email and code pair; referralCode may be omitted and then defaults to null.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class ConfirmRegistrationRequest(
    val email: String,
    val code: String,
    val referralCode: String? = null,
)
