/*
 * Serializable commission tier list with a version; absent fields decode as version 0 with no
 * tiers.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CommissionRules(
    val version: Int = 0,
    val tiers: List<CommissionTierRule> = emptyList()
)
