package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/** 邀请记录 */
@Serializable
data class ReferralInvitation(
    val referredUserId: String = "",
    val referredUserName: String = "",
    val registeredAt: String = "",
    val hasPaid: Boolean = false,
    val firstPaidAt: String? = null,
    val validPaidAmount: Double = 0.0,
    val commissionEarned: Double = 0.0,
    val status: String = "",
)
