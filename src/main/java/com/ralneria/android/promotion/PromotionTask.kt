/*
 * Holds one promotion task's progress, target, rewards and timestamps as a plain serializable
 * value.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization treats each one as optional when
 * decoding.
 */
@Serializable
data class PromotionTask(
    val id: String = "",
    val code: String = "",
    val title: String = "",
    val description: String? = null,
    val status: String = "Pending",
    val progress: Int = 0,
    val target: Int = 0,
    val rewardPoints: Int = 0,
    val rewardSeconds: Long = 0,
    val expiresAt: String? = null,
    val completedAt: String? = null
)
