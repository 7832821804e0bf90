/*
 * Discovery outcome: candidates, which default to empty, plus optional room and stream status and
 * failure details.
 */
package com.ralneria.android.discovery

data class TaobaoDiscoveryResult(
    val candidates: List<FlvCandidate> = emptyList(),
    val roomStatus: String? = null,
    val streamStatus: String? = null,
    val failureCategory: FailureCategory? = null,
    val failure: String? = null
)
