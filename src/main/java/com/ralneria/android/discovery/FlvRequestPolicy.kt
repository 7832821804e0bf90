/*
 * Decides whether a stream URL is an acceptable FLV address, picks one URL from a list of
 * candidates, and builds request headers for each platform. Every URL first goes through
 * canonicalize, which undoes JSON and HTML escaping. validateFlv then parses the URL with
 * java.net.URI and checks the scheme, the host against a per-platform CDN allow-list, the path and
 * the raw query. selectPreferred removes duplicate canonical candidates, keeps only those that
 * pass validation, and ranks the rest by several keys. Apart from probeRange, which hands off to
 * FlvCandidateProbe, the members keep no state between calls.
 */
package com.ralneria.android.discovery

import java.net.URI
import java.net.URISyntaxException
import java.net.URLDecoder
import java.nio.charset.StandardCharsets

internal object FlvRequestPolicy {
    private const val DOUYIN_CDN_DOMAIN = ""
    private const val XIAOHONGSHU_USER_AGENT =
        "Mozilla/5.0 (iPhone; CPU iPhone OS 18_0 like Mac OS X) AppleWebKit/605.1.15 Mobile/15E148 Safari/604.1"
    /**
     * These names are lower-case because filterHeaders lower-cases incoming keys before looking
     * them up; the returned map keeps entries in this list's order.
     */
    private val allowedHeaders = listOf("accept", "accept-language", "origin", "referer", "user-agent")
    private val LOW_DEFINITION_PATH = Regex("")
    private val STANDARD_DEFINITION_PATH = Regex("")
    private val HIGH_DEFINITION_PATH = Regex("")

    /**
     * Returns at the first check that fails, with its reason. On success, normalizedUrl holds the
     * canonicalized string, not the caller's original.
     */
    fun validateFlv(url: String, platform: LivePlatform? = null): FlvValidation {
        val value = canonicalize(url)
        if (value.isBlank()) return FlvValidation(allowed = false, reason = "")
        // The URI constructor throws URISyntaxException for malformed text; both exception types
        // become a rejection rather than escaping to the caller.
        val uri = try {
            URI(value)
        } catch (e: URISyntaxException) {
            return FlvValidation(allowed = false, reason = "")
        } catch (e: IllegalArgumentException) {
            return FlvValidation(allowed = false, reason = "")
        }
        // For a relative reference such as "//host/a.flv" the scheme is null, and Kotlin's
        // nullable equals returns false, so the URL is rejected here.
        if (!uri.scheme.equals("http", true) && !uri.scheme.equals("https", true)) {
            return FlvValidation(allowed = false, reason = "FLV 仅支持 HTTP/HTTPS")
        }
        // java.net.URI leaves host null when the authority is not a valid server name, for example
        // one containing an underscore, so such URLs fail the blank check.
        val host = uri.host.orEmpty()
        if (host.isBlank()) return FlvValidation(allowed = false, reason = "")
        // An explicit platform takes precedence over the one inferred from the URL.
        val livePlatform = platform ?: LiveInputParser.platformForUrl(value)
        if (!isAllowedCdnHost(uri.host, livePlatform)) {
            return FlvValidation(allowed = false, reason = "主机名不在受支持的平台 CDN 域名范围")
        }
        // The path is lower-cased so that the suffix check ignores case.
        val path = uri.path.orEmpty().lowercase()
        if (!path.endsWith("")) return FlvValidation(allowed = false, reason = "")
        // These parts are still percent-encoded, so the test below sees the raw query text.
        val queryParts = uri.rawQuery.orEmpty().split(*charArrayOf())
        if (queryParts.any { it.contains("", true) || it.contains("", true) }) {
            return FlvValidation(allowed = false, reason = "")
        }
        return FlvValidation(allowed = true, normalizedUrl = value)
    }

    /**
     * Infers the platform from the URL, whereas the overload below uses the caller's platform.
     */
    fun isAllowedFlv(url: String): Boolean = validateFlv(url).allowed

    fun isAllowedFlv(url: String, platform: LivePlatform): Boolean = validateFlv(url, platform).allowed

    /**
     * The replacements run in sequence on the output of the previous ones. For example, "a\/b"
     * becomes "a/b", and "x&#38;y" becomes "x&y", with the entity matched case-insensitively.
     */
    fun canonicalize(url: String): String =
        url.trim()
            .replace("\\/", "/")
            .replace("", "/", ignoreCase = true)
            .replace("", ":", ignoreCase = true)
            .replace("", "?", ignoreCase = true)
            .replace("", "&", ignoreCase = true)
            .replace("", "=", ignoreCase = true)
            .replace("", "&", ignoreCase = true)
            .replace("", "&", ignoreCase = true)
            .replace("&#38;", "&", ignoreCase = true)
            .replace("&quot;", "\"", ignoreCase = true)
            .replace("", "\"", ignoreCase = true)
            .replace("&#34;", "\"", ignoreCase = true)
            .trimEnd(*charArrayOf())

    /**
     * Keys and values are URL-decoded before comparison, so "?Only_Audio=1" counts as audio-only.
     * Any parsing failure yields false.
     */
    fun hasOnlyAudioFlag(url: String): Boolean = runCatching {
        val uri = URI(url)
        val params = queryParameters(uri)
        val queryOnlyAudio = params.any { (key, value) ->
            (key.equals("only_audio", true) || key.equals("audio_only", true) || key.equals("", true)) &&
                value.equals("1", true)
        }
        val pathOnlyAudio = pathTokens(uri).let { "" in it || "audio_only" in it }
        queryOnlyAudio || pathOnlyAudio || params.any { (key, value) ->
            key.equals("sdk_key", true) && value.equals("", true)
        }
    }.getOrDefault(false)

    fun selectionPath(url: String): String =
        if (hasOnlyAudioFlag(canonicalize(url))) "html.only_audio" else ""

    /**
     * Rank 3, meaning no marker matched or the URL did not parse, maps to "unknown".
     */
    fun quality(url: String): String =
        when (qualityRank(canonicalize(url))) {
            0 -> ""
            1 -> ""
            2 -> ""
            else -> "unknown"
        }

    fun bitrate(url: String): Long? = videoBitrate(canonicalize(url))

    fun queryCount(url: String): Int = queryParameterCount(canonicalize(url))

    fun selectPreferred(candidates: Iterable<FlvCandidate>): FlvCandidate? {
        // 同一地址只保留一个候选；先前的没有码率而后来者有时才替换。
        val byUrl = LinkedHashMap<String, FlvCandidate>()
        for (candidate in candidates) {
            // Validation runs on the canonical form, so entity-escaped copies of the same address
            // share one map key.
            val normalized = canonicalize(candidate.url)
            if (isAllowedFlv(normalized, candidate.platform)) {
                val copy = candidate.copy(url = normalized)
                val existing = byUrl[normalized]
                // An earlier entry is replaced only if it lacks a bitrate and the newcomer has
                // one. A second candidate with a different bitrate never displaces one that
                // already has a bitrate.
                if (existing == null || (existing.videoBitrate == null && copy.videoBitrate != null)) {
                    byUrl[normalized] = copy
                }
            }
        }
        // Reassigning an existing key keeps its LinkedHashMap position, so the index is the
        // first-seen order. Lower values win: audio-only first, then trust, then the smaller
        // bitrate (unknown counts as Long.MAX_VALUE), then quality rank, then more query
        // parameters, then earliest. For two VERIFIED video candidates at 2000 and 800, 800 is
        // chosen. Empty input returns null.
        return byUrl.values.withIndex()
            .minWithOrNull(
                compareBy<IndexedValue<FlvCandidate>>(
                    { if (it.value.isAudioOnly) 0 else 1 },
                    { trustRank(it.value.trust) },
                    { it.value.videoBitrate ?: videoBitrate(it.value.url) ?: Long.MAX_VALUE },
                    { qualityRank(it.value.url) },
                    { -queryParameterCount(it.value.url) },
                    { it.index },
                ),
            )?.value
    }

    /**
     * A lower rank wins in selectPreferred.
     */
    private fun trustRank(trust: CandidateTrust): Int =
        when (trust) {
            CandidateTrust.VERIFIED -> 0
            CandidateTrust.PAGE_EXTRACTED -> 1
            CandidateTrust.GENERATED_FALLBACK -> 2
        }

    fun filterHeaders(headers: Map<String, String>): Map<String, String> {
        // If two keys differ only in case, associateBy keeps the later one in map iteration order.
        val byName = headers.entries.associateBy { it.key.lowercase() }
        return allowedHeaders.mapNotNull { name ->
            val value = byName[name]?.value?.trim().orEmpty()
            // Empty values are dropped, and so are values containing CR or LF, since a line break
            // would split the header line.
            if (value.isEmpty() || '\r' in value || '\n' in value) null else name to value
        }.toMap()
    }

    fun playbackHeaders(platform: LivePlatform, headers: Map<String, String>): Map<String, String> {
        // Overrides are applied after filtering, so for these two platforms any caller-supplied
        // referer and user-agent are replaced.
        val filtered = filterHeaders(headers).toMutableMap()
        when (platform) {
            LivePlatform.XIAOHONGSHU -> {
                filtered["referer"] = ""
                filtered["user-agent"] = XIAOHONGSHU_USER_AGENT
            }
            LivePlatform.TAOBAO -> {
                filtered["referer"] = ""
                filtered["user-agent"] = "Mozilla/5.0"
            }
            else -> Unit
        }
        return filtered
    }

    fun platformUserAgent(platform: LivePlatform, fallback: String): String =
        when (platform) {
            LivePlatform.XIAOHONGSHU -> XIAOHONGSHU_USER_AGENT
            LivePlatform.TAOBAO -> "Mozilla/5.0"
            else -> fallback
        }

    /**
     * The when expression lists every LivePlatform value without an else, so adding a platform
     * forces this mapping to be updated.
     */
    fun platformReferer(platform: LivePlatform): String? =
        when (platform) {
            LivePlatform.XIAOHONGSHU -> ""
            LivePlatform.TAOBAO -> ""
            LivePlatform.DOUYIN -> "https://www.douyin.com/"
            LivePlatform.KUAISHOU -> "https://live.kuaishou.com/"
            LivePlatform.UNKNOWN -> null
        }

    /**
     * URLDecoder turns '+' into a space and throws IllegalArgumentException on a bad percent
     * escape; callers wrap it in runCatching.
     */
    private fun decode(value: String) = URLDecoder.decode(value, StandardCharsets.UTF_8.name())

    private fun queryParameters(uri: URI): List<Pair<String, String>> =
        uri.rawQuery.orEmpty()
            .split(*charArrayOf())
            .asSequence()
            .filter { it.isNotEmpty() }
            .mapNotNull { parameter ->
                runCatching {
                    // A parameter with no '=' gets an empty value. A parameter that fails to
                    // decode is dropped by getOrNull instead of failing the whole list.
                    decode(parameter.substringBefore('=')) to decode(parameter.substringAfter('=', ""))
                }.getOrNull()
            }
            .toList()

    private fun pathTokens(uri: URI): Set<String> =
        uri.path.orEmpty().lowercase().split(*charArrayOf()).filter { it.isNotEmpty() }.toSet()

    /**
     * Uses the first v_bit_rate or video_bitrate key. A non-numeric value, a value such as "0"
     * (because of takeIf > 0), or a malformed URL gives null.
     */
    private fun videoBitrate(url: String): Long? = runCatching {
        queryParameters(URI(url))
            .firstOrNull { (key, _) -> key.equals("v_bit_rate", true) || key.equals("video_bitrate", true) }
            ?.second
            ?.toLongOrNull()
            ?.takeIf { it > 0L }
    }.getOrNull()

    /**
     * The branches are tested in order and the first match decides, so a URL matching both the
     * first and the third test ranks 0. A parse failure gives 3.
     */
    private fun qualityRank(url: String): Int =
        runCatching {
            val uri = URI(url)
            val tokens = pathTokens(uri)
            val path = uri.path.orEmpty().lowercase()
            val sdkKey = queryParameters(uri).firstOrNull { (key, _) -> key.equals("sdk_key", true) }?.second?.lowercase()
            when {
                "" in tokens || sdkKey == "" || LOW_DEFINITION_PATH.containsMatchIn(path) -> 0
                "" in tokens ||
                    sdkKey == "" ||
                    sdkKey == "" ||
                    STANDARD_DEFINITION_PATH.containsMatchIn(path)
                -> 1
                "" in tokens ||
                    sdkKey == "" ||
                    HIGH_DEFINITION_PATH.containsMatchIn(path)
                -> 2
                else -> 3
            }
        }.getOrDefault(3)

    /**
     * Counts raw non-empty parts without decoding; a malformed URL counts as 0.
     */
    private fun queryParameterCount(url: String): Int =
        runCatching { URI(url).rawQuery.orEmpty().split(*charArrayOf()).count { it.isNotEmpty() } }.getOrDefault(0)

    /** A candidate counts as reachable when a one-byte GET Range answers with FLV. */
    fun probeRange(candidate: FlvCandidate): Boolean = FlvCandidateProbe.probe(candidate).reachable

    fun isAllowedCdnHost(host: String?, platform: LivePlatform = LivePlatform.UNKNOWN): Boolean {
        // A null host is rejected outright; otherwise the host is trimmed and lower-cased before
        // matching.
        val normalized = host?.trimEnd(*charArrayOf())?.lowercase() ?: return false
        val allowed = when (platform) {
            LivePlatform.DOUYIN -> setOf(DOUYIN_CDN_DOMAIN, "")
            LivePlatform.KUAISHOU -> setOf(
                "",
                "",
                "",
            )
            LivePlatform.XIAOHONGSHU -> setOf(
                "",
                "",
            )
            LivePlatform.TAOBAO -> setOf(
                "",
                "",
                "",
                "",
            )
            LivePlatform.UNKNOWN -> setOf(
                DOUYIN_CDN_DOMAIN,
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
            )
        }
        // Under Kuaishou or unknown, a .kuaishou.com host passes only if one of these substrings
        // appears anywhere in its name.
        if (
            (platform == LivePlatform.KUAISHOU || platform == LivePlatform.UNKNOWN) &&
            normalized.endsWith(".kuaishou.com") &&
            listOf("", "pull", "liveplay", "stream").none { it in normalized }
        ) {
            return false
        }
        if (
            (platform == LivePlatform.TAOBAO || platform == LivePlatform.UNKNOWN) &&
            normalized.endsWith("") &&
            listOf("", "live", "stream", "pull").none { it in normalized }
        ) {
            return false
        }
        // Matches the domain itself or a subdomain at a dot boundary. With an allowed
        // "example.com", "cdn.example.com" passes but "badexample.com" does not.
        return allowed.any { normalized == it || normalized.endsWith(".$it") }
    }
}
