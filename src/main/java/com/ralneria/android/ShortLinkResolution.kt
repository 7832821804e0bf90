/*
 * Routes a short-link resolution result for a session that is still discovering. Allowed FLV URLs
 * open directly, and allowed Douyin page or redirect URLs start page discovery. Anything else,
 * including a failed Result, fails with SHORT_LINK_RESOLUTION_FAILED.
 */
package com.ralneria.android

import com.ralneria.android.discovery.DiagnosticLogFormatter
import com.ralneria.android.discovery.FlvRequestPolicy
import com.ralneria.android.discovery.LiveInputParser
import com.ralneria.android.discovery.LivePlatform
import com.ralneria.android.discovery.ResolvedDouyinUrl

internal fun RalneRiaViewModel.handleShortLinkResolution(
    sessionId: Long,
    result: Result<ResolvedDouyinUrl>,
) {
    // Results that arrive after the session has left discovery are ignored.
    if (!isDiscovering(sessionId)) return
    result.onSuccess { resolved ->
        appendLog(
            "短链接解析完成：redirects=${resolved.redirectCount} final=${DiagnosticLogFormatter.url(resolved.finalUrl)}",
            sessionId,
        )
        // The FLV check comes first, so a final URL accepted as FLV is never sent to page
        // discovery.
        when {
            FlvRequestPolicy.isAllowedFlv(resolved.finalUrl) ->
                openDirectCandidate(sessionId, resolved.finalUrl)
            LiveInputParser.isAllowedDouyinPageUrl(resolved.finalUrl) || LiveInputParser.isAllowedDouyinRedirectUrl(resolved.finalUrl) ->
                beginPageDiscovery(sessionId, resolved.finalUrl, LivePlatform.DOUYIN)
            else -> failDiscovery(sessionId, "SHORT_LINK_RESOLUTION_FAILED", "短链接解析失败，请尝试打开抖音后复制直播间地址")
        }
    }.onFailure {
        failDiscovery(sessionId, "SHORT_LINK_RESOLUTION_FAILED", "短链接解析失败，请尝试打开抖音后复制直播间地址")
    }
}
