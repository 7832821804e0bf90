/*
 * Kuaishou adapter. It accepts only KuaishouPage inputs, and hands extraction to
 * PlatformFlvUrlScanner under this adapter's platform.
 */
package com.ralneria.android.discovery

/** 快手 HTML 直扫 adapter。 */
object KuaishouFlvExtractor : LiveDiscoveryAdapter {
    override val platform: LivePlatform = LivePlatform.KUAISHOU

    /**
     * The match is decided by input type alone; the URL is not inspected.
     */
    override fun supports(input: LiveInput): Boolean = input is LiveInput.KuaishouPage

    override fun extract(
        pageUrl: String,
        html: String,
        headers: Map<String, String>,
    ): List<FlvCandidate> =
        PlatformFlvUrlScanner.scan(
            pageUrl = pageUrl,
            html = html,
            platform = platform,
            headers = headers,
            pathPrefix = "kuaishou.html",
        )
}
