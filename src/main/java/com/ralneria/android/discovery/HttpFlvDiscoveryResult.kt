/*
 * Result of one discovery run: response metadata, body size, timing, page title, the candidates
 * found, and any failure.
 */
package com.ralneria.android.discovery

data class HttpFlvDiscoveryResult(
    val finalUrl: String?,
    val statusCode: Int?,
    val bodyBytes: Int,
    val elapsedMs: Long,
    val pageTitle: String?,
    val candidates: List<FlvCandidate>,
    val failure: String?,
    val failureCategory: FailureCategory? = null,
)
