package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * The state of a submitted real-name verification.
 */
@Serializable
data class RealNameVerification(
    val id: String = "",
    val status: String = "",
    val submittedAt: String = "",
)
