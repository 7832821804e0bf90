/*
 * Serializable holder of a single refresh token, which decoding requires because it has no
 * default.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(
    val refreshToken: String,
)
