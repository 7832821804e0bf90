/*
 * Runs an HTTP page discovery for one session and passes its outcome to the view model. The fetch
 * is called on the caller's thread and forwards each log line to the model tagged with the session
 * ID. The result is then handled in a coroutine on the model's scope, which either fails the
 * session or opens the found candidates.
 */
package com.ralneria.android

import com.ralneria.android.discovery.FlvRequestPolicy
import com.ralneria.android.discovery.HttpFlvDiscovery
import com.ralneria.android.discovery.LiveInputParser
import com.ralneria.android.discovery.LivePlatform

import kotlinx.coroutines.launch

internal fun beginPageDiscovery(
    model: RalneRiaViewModel,
    pageUrl: String,
    platform: LivePlatform,
    sessionId: Long,
) {
    val discoveryResult =
        HttpFlvDiscovery.fetch(pageUrl, platform) { line ->
            model.onDiscoveryLog(sessionId, line)
        }
    model.scope.launch {
        // Discovery for this session may have stopped while the fetch ran, so a stale result is
        // dropped unhandled.
        if (!model.isDiscovering(sessionId)) return@launch
        discoveryResult.pageTitle?.let { pageTitle ->
            model.applyResolvedPageTitle(sessionId, "HTTP", pageTitle)
        }
        // A redirect counts as unsupported only when the final URL is neither an allowed page URL
        // nor an allowed FLV for the platform. A null final URL counts as no redirect.
        val redirectedToUnsupportedPage =
            discoveryResult.finalUrl?.let { finalUrl ->
                !LiveInputParser.isAllowedPageUrl(finalUrl) &&
                    !FlvRequestPolicy.isAllowedFlv(finalUrl, platform)
            } ?: false
        // The redirect check comes first, so it fails the session even when candidates were found.
        when {
            redirectedToUnsupportedPage ->
                model.handleHttpDiscoveryFailure(
                    sessionId,
                    "页面跳转到不受支持的地址",
                )
            discoveryResult.candidates.isEmpty() ->
                model.handleHttpDiscoveryFailure(
                    sessionId,
                    discoveryResult.failure ?: "页面中没有可用 FLV",
                )
            else -> {
                model.appendDetailedLog(
                    sessionId,
                    "HTTP 快速探测完成：候选扫描数=${discoveryResult.candidates.size}，耗时=${discoveryResult.elapsedMs}ms",
                )
                model.openHttpCandidates(sessionId, discoveryResult.candidates)
            }
        }
    }
}
