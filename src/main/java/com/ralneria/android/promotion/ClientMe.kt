/*
 * Holds a client's account and free-trial status, read and written through kotlinx.serialization.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as empty, null or false.
 */
@Serializable
data class ClientMe(
    val userName: String = "",
    val email: String? = null,
    val isActive: Boolean = false,
    val hasClaimedFreeTrial: Boolean = false,
    val canClaimFreeTrial: Boolean = false
)
