/*
 * Serializable event record holding a name, creation time as UTC text, and string properties that
 * default to empty.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class AnonymousAnalyticsEvent(
  val name: String,
  val createdAtUtc: String,
  val properties: Map<String, String> = emptyMap(),
)
