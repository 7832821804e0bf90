/*
 * Probes a preferred FLV candidate and reports the outcome within the view model's scope. On
 * success the URL joins probedCandidates and openPreferredCandidate continues for the session; on
 * failure the candidate leaves candidates and discovery fails with XHS_FLV_PROBE_FAILED.
 */
package com.ralneria.android

import com.ralneria.android.discovery.DiagnosticLogFormatter
import com.ralneria.android.discovery.FlvCandidate
import com.ralneria.android.discovery.FlvCandidateProbe
import kotlinx.coroutines.launch

internal fun RalneRiaViewModel.probePreferredCandidate(candidate: FlvCandidate, sessionId: Long) {
    val result = FlvCandidateProbe.probe(candidate)
    scope.launch {
        // A result that arrives after the session has stopped discovering is discarded without
        // being logged.
        if (!isDiscovering(sessionId)) return@launch
        appendDetailedLog(
            sessionId,
            "小红书 GET Range 探测：status=${result.statusCode ?: "none"} contentType=${result.contentType ?: "none"} finalUrl=${result.finalUrl?.let(DiagnosticLogFormatter::url) ?: "none"} reachable=${result.reachable} reason=${result.failureReason ?: "none"}",
        )
        if (result.reachable) {
            probedCandidates += candidate.url
            openPreferredCandidate(sessionId)
        } else {
            candidates.remove(candidate)
            failDiscovery(sessionId, "XHS_FLV_PROBE_FAILED", "小红书备用 FLV GET 探测失败：${result.failureReason ?: "未知错误"}")
        }
    }
}
