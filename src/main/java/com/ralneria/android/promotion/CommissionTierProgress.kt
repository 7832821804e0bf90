/*
 * Serializable direct-referral progress with a ruleVersion; absent fields decode as 0 and an empty
 * list.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class CommissionTierProgress(
    val ruleVersion: Int = 0,
    val directReferrals: List<DirectReferralCommissionProgress> = emptyList()
)
