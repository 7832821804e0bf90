package com.ralneria.android.discovery

import java.io.IOException

object PlatformDiscoveryCoordinator {
    private val adapters: List<LiveDiscoveryAdapter> =
        listOf(DouyinDiscoveryAdapter, KuaishouFlvExtractor, XiaohongshuFlvExtractor)

    fun adapterFor(input: LiveInput): LiveDiscoveryAdapter? = adapters.firstOrNull { it.supports(input) }

    fun extract(
        platform: LivePlatform,
        pageUrl: String,
        html: String,
        headers: Map<String, String> = emptyMap(),
    ): List<FlvCandidate> = adapters.firstOrNull { it.platform == platform }?.extract(pageUrl, html, headers) ?: emptyList()

    /**
     * Fetches the page over HTTP and returns its candidates. A failed fetch or a page without
     * candidates throws, with the HTTP status in the message where there was one.
     */
    fun discoverHttp(
        platform: LivePlatform,
        pageUrl: String,
        onLog: (String) -> Unit,
    ): List<FlvCandidate> {
        val result = HttpFlvDiscovery.fetch(pageUrl, platform, onLog)
        if (result.candidates.isEmpty()) throw IOException(result.failure ?: "页面中没有可用 FLV")
        return result.candidates
    }
}
