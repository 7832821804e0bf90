/*
 * Holds an access token and a refresh token, each with its expiry kept as text, serializable
 * through kotlinx.serialization.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val accessTokenExpiresAt: String,
    val refreshTokenExpiresAt: String
)
