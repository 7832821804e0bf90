/*
 * Collects FLV stream candidates for a Xiaohongshu live page. The scanner's candidates from the
 * page HTML come first. When a numeric live id can be read from the page URL, one extra CDN URL
 * built from that id is added after them, but only if it passes the same FLV request policy. The
 * extractor holds no state, and liveId only parses the URL.
 */
package com.ralneria.android.discovery

import java.net.URI

internal object XiaohongshuFlvExtractor : LiveDiscoveryAdapter {
    override val platform = LivePlatform.XIAOHONGSHU

    override fun supports(input: LiveInput): Boolean = input is LiveInput.XiaohongshuPage

    override fun extract(
        pageUrl: String,
        html: String,
        headers: Map<String, String>,
    ): List<FlvCandidate> {
        val originCandidates = PlatformFlvUrlScanner.scan(pageUrl, html, platform, headers, "xiaohongshu.html")
        // Without an id there is no generated fallback, and the scanned candidates are returned as
        // they are, which may be an empty list.
        val liveId = liveId(pageUrl) ?: return originCandidates
        val generatedUrl = "https://live-source-play-hw.xhscdn.com/live/${liveId}_orig.flv"
        val validation = FlvRequestPolicy.validateFlv(generatedUrl, platform)
        // Both checks are needed. A rejected URL, or one with no normalized form, gives an empty
        // list, so the sum below adds nothing.
        val generatedCandidate = if (validation.allowed && validation.normalizedUrl != null) {
            listOf(
                FlvCandidate(
                    url = validation.normalizedUrl,
                    headers = FlvRequestPolicy.filterHeaders(headers),
                    selectionPath = "xiaohongshu.generated数字路径",
                    trust = CandidateTrust.GENERATED_FALLBACK,
                    platform = platform,
                ),
            )
        } else {
            emptyList()
        }
        // The order is kept: scanned candidates first, then the generated fallback, for example
        // [scanned…, generated].
        return originCandidates + generatedCandidate
    }

    // 依次尝试查询参数 id/liveId、/live/ 或 /livestream/ 路径段、再退回任意 8 位以上数字路径段
    internal fun liveId(pageUrl: String): String? =
        runCatching {
            // runCatching turns a malformed URL into a null result instead of an exception.
            val uri = URI(pageUrl)
            (uri.rawQuery ?: "")
                .split('&')
                .firstNotNullOfOrNull { parameter ->
                    val name = parameter.substringBefore('=')
                    // The first id or liveId parameter ends the query search, even if its value is
                    // not numeric. If the digit check then fails, the path patterns are tried, and
                    // any later id parameter is ignored.
                    if (!name.equals("id", ignoreCase = true) && !name.equals("liveId", ignoreCase = true)) {
                        return@firstNotNullOfOrNull null
                    }
                    // A parameter with no '=' gives an empty string, which fails the digit check.
                    parameter.substringAfter('=', "")
                }
                ?.takeIf { it.matches(Regex("[0-9]+")) }
                ?: Regex("(?:^|/)live(?:stream)?/([0-9]{6,})(?:/|$)", RegexOption.IGNORE_CASE)
                    .find(uri.path ?: "")
                    ?.groupValues
                    ?.getOrNull(1)
                ?: Regex("(?:^|/)([0-9]{8,})(?:/|$)")
                    .find(uri.path ?: "")
                    ?.groupValues
                    ?.getOrNull(1)
        }.getOrNull()
}
