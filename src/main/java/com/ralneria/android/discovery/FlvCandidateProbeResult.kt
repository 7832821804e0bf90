/*
 * statusCode and contentType stay null whenever no HTTP response was received.
 */
package com.ralneria.android.discovery

data class FlvCandidateProbeResult(
    val reachable: Boolean,
    val statusCode: Int? = null,
    val contentType: String? = null,
    val finalUrl: String? = null,
    val failureReason: String? = null,
)
