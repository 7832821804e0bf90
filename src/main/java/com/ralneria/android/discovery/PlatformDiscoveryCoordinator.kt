package com.ralneria.android.discovery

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
}
