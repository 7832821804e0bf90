package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Serialized request body pairing a request id with a whole-number point count.
 */
@Serializable
data class RedeemPointsRequest(
    val requestId: String,
    val points: Int,
)
