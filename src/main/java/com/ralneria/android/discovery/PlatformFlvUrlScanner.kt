/*
 * Finds FLV stream URLs in a page's HTML for one platform. scan unescapes the text and matches
 * URLs ending in .flv. It then validates each match through FlvRequestPolicy, flags audio-only
 * streams from nearby text, and merges duplicates by normalized URL.
 */
package com.ralneria.android.discovery

object PlatformFlvUrlScanner {
    /**
     * The lazy match stops at the first .flv and allows an optional query. Quotes, whitespace,
     * angle brackets and backslashes end a match, so it cannot run past a string or attribute.
     */
    private val urlPattern = Regex(
        pattern = "https?://[^\\s\"'<>\\\\]+?\\.flv(?:\\?[^\\s\"'<>\\\\]*)?",
        option = RegexOption.IGNORE_CASE
    )

    fun scan(
        pageUrl: String,
        html: String,
        platform: LivePlatform,
        headers: Map<String, String>,
        pathPrefix: String
    ): List<FlvCandidate> {
        val normalizedHtml = html
            .replace("\\/", "/")
            .replace("\\u002F", "/", ignoreCase = true)
            .replace("\\u003A", ":", ignoreCase = true)
            .replace("\\u003F", "?", ignoreCase = true)
            .replace("\\u0026", "&", ignoreCase = true)
            .replace("&amp;", "&", ignoreCase = true)

        val byUrl = LinkedHashMap<String, FlvCandidate>()
        // The index counts every regex match, including rejected ones, so the selectionPath
        // numbers can have gaps.
        urlPattern.findAll(normalizedHtml).mapIndexedNotNull { index, match ->
            val canonical = FlvRequestPolicy.canonicalize(match.value)
            val validation = FlvRequestPolicy.validateFlv(canonical, platform)
            if (!validation.allowed || validation.normalizedUrl == null) return@mapIndexedNotNull null
            // The context is up to 300 characters before the match plus the match itself. A match
            // at 1000..1050 reads 700..1050, so text after the URL is ignored.
            val contextStart = (match.range.first - 300).coerceAtLeast(0)
            val contextEnd = (match.range.last + 1).coerceAtMost(normalizedHtml.length)
            val context = normalizedHtml.substring(contextStart, contextEnd)
            val audioOnly = context.contains("only_audio", ignoreCase = true) ||
                context.contains("audio_only", ignoreCase = true) ||
                context.contains("\\\"ao\\\"", ignoreCase = true)
            FlvCandidate(
                url = validation.normalizedUrl,
                headers = FlvRequestPolicy.filterHeaders(headers),
                selectionPath = "$pathPrefix.flv[$index]",
                audioOnly = audioOnly,
                audioProperty = if (audioOnly) AudioStreamProperty.ONLY_AUDIO else AudioStreamProperty.UNKNOWN,
                trust = CandidateTrust.PAGE_EXTRACTED,
                platform = platform
            )
        }.forEach { candidate ->
            // A later duplicate replaces an earlier one only if it adds audio-only or headers.
            val existing = byUrl[candidate.url]
            if (existing == null ||
                !existing.isAudioOnly && candidate.isAudioOnly ||
                existing.headers.isEmpty() && candidate.headers.isNotEmpty()
            ) {
                byUrl[candidate.url] = candidate
            }
        }
        // Order follows each URL's first occurrence, and a replacement keeps that slot.
        return byUrl.values.toList()
    }
}
