/*
 * Serializable single-field request; cardKey has no default, so kotlinx decoding requires it.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class RedeemCardRequest(
    val cardKey: String
)
