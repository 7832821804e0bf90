/*
 * Serializable promotion summary pairing a segment name with task and benefit lists.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding may omit any field.
 */
@Serializable
data class PromotionTasksOverview(
    val segment: String = "Newcomer",
    val tasks: List<PromotionTask> = emptyList(),
    val benefits: List<PromotionBenefit> = emptyList(),
)
