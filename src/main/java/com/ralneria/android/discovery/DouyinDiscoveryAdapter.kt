/*
 * Sends Douyin page and short-link inputs to DouyinFlvExtractor, which reads candidates from the
 * fetched HTML and headers; pageUrl goes unused.
 */
package com.ralneria.android.discovery

/** 抖音页面 adapter：候选由 DouyinFlvExtractor 从页面 HTML 提取。 */
object DouyinDiscoveryAdapter : LiveDiscoveryAdapter {
    override val platform: LivePlatform = LivePlatform.DOUYIN

    override fun supports(input: LiveInput): Boolean =
        input is LiveInput.DouyinPage || input is LiveInput.DouyinShortLink

    override fun extract(
        pageUrl: String,
        html: String,
        headers: Map<String, String>,
    ): List<FlvCandidate> = DouyinFlvExtractor.extractCandidates(html, headers)
}
