/*
 * Serializable event list plus client version and platform; decoding needs all three fields.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class AnonymousAnalyticsBatchRequest(
  val clientVersion: String,
  val platform: String,
  val events: List<AnonymousAnalyticsEvent>,
)
