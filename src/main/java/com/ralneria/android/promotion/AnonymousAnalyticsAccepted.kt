/*
 * Serializable holder for an accepted count; when decoding, a missing field becomes 0.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class AnonymousAnalyticsAccepted(
  val accepted: Int = 0,
)
