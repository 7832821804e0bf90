/*
 * Applies a finished Taobao discovery result to a session that is still discovering. It opens the
 * candidates, or fails the session with a TAOBAO_-prefixed code.
 */
package com.ralneria.android

import com.ralneria.android.discovery.FailureCategory
import com.ralneria.android.discovery.TaobaoDiscoveryResult

internal fun beginTaobaoDiscoveryResult(
    model: RalneRiaViewModel,
    sessionId: Long,
    discoveryResult: TaobaoDiscoveryResult,
) {
    if (!model.isDiscovering(sessionId)) return
    if (discoveryResult.candidates.isNotEmpty()) {
        model.openHttpCandidates(sessionId, discoveryResult.candidates)
    } else {
        // A null category falls back to PARSE_FAILED inside the code, and a null failure text
        // falls back to a default message.
        model.failDiscovery(
            sessionId,
            "TAOBAO_${discoveryResult.failureCategory ?: FailureCategory.PARSE_FAILED}",
            discoveryResult.failure ?: "淘宝直播未发现可播放 FLV",
        )
    }
}
