/*
 * Probes a preferred FLV candidate and acts on the outcome inside the view model's scope. A
 * reachable candidate is added to probedCandidates and opened with openHttpPreferredCandidate,
 * while an unreachable one is removed from candidates and discovery fails with
 * XHS_FLV_PROBE_FAILED.
 */
package com.ralneria.android

import com.ralneria.android.discovery.DiagnosticLogFormatter
import com.ralneria.android.discovery.FlvCandidate
import com.ralneria.android.discovery.FlvCandidateProbe
import kotlinx.coroutines.launch

internal fun RalneRiaViewModel.probeHttpPreferredCandidate(candidate: FlvCandidate, sessionId: Long) {
    // The probe runs on the calling thread before the coroutine is launched; only the follow-up
    // runs in scope.
    val result = FlvCandidateProbe.probe(candidate)
    scope.launch {
        if (!isDiscovering(sessionId)) return@launch
        appendDetailedLog(
            sessionId,
            "小红书 GET Range 探测：status=${result.statusCode ?: "none"} contentType=${result.contentType ?: "none"} finalUrl=${result.finalUrl?.let(DiagnosticLogFormatter::url) ?: "none"} reachable=${result.reachable} reason=${result.failureReason ?: "none"}",
        )
        if (result.reachable) {
            probedCandidates += candidate.url
            openHttpPreferredCandidate(sessionId)
        } else {
            candidates.remove(candidate)
            failDiscovery(sessionId, "XHS_FLV_PROBE_FAILED", "小红书备用 FLV GET 探测失败：${result.failureReason ?: "未知错误"}")
        }
    }
}
