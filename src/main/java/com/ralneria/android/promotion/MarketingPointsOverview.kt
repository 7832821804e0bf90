/*
 * Serializable points summary; any field missing from the input falls back to a zero balance or a
 * rate of one.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class MarketingPointsOverview(
    val balance: Int = 0,
    val pointsPerTimedHour: Int = 1,
    val timedHoursPerRedemptionUnit: Int = 1,
)
