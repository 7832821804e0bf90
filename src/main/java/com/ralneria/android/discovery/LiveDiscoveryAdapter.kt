/*
 * Callers are expected to pick an adapter through supports and then call extract on it.
 */
package com.ralneria.android.discovery

/**
 * 平台 adapter 识别 [LiveInput] 并从已加载 HTML/上下文产出候选。
 */
interface LiveDiscoveryAdapter {
    val platform: LivePlatform

    fun supports(input: LiveInput): Boolean

    /**
     * headers defaults to an empty map when the caller has none.
     */
    fun extract(
        pageUrl: String,
        html: String,
        headers: Map<String, String> = emptyMap(),
    ): List<FlvCandidate>
}
