/*
 * Serializable error body whose fields all default to null, so any may be absent; retryAfter is
 * decoded through RetryAfterSecondsSerializer.
 */
package com.ralneria.android.promotion

import kotlinx.serialization.Serializable

@Serializable
data class ApiError(
  val code: String? = null,
  val message: String? = null,
  @Serializable(with = RetryAfterSecondsSerializer::class)
  val retryAfter: String? = null,
)
