/*
 * Turns pasted share text into a LiveInput. It finds http(s) URLs, trims trailing punctuation,
 * keeps only URLs that pass a platform page check or FlvRequestPolicy.isAllowedFlv, and classifies
 * the first one. The page checks share the same rules: https only, no user info, port 443 or none,
 * and a host equal to a root or a subdomain of it. The object keeps no state, so every call
 * depends only on its argument.
 */
package com.ralneria.android.discovery

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object LiveInputParser {
    private const val DOUYIN_REDIRECT_HOST = "webcast.amemv.com"
    private const val DOUYIN_ROOT_HOST = "douyin.com"
    private const val DOUYIN_SHORT_HOST = "v.douyin.com"

    /**
     * Matching stops at whitespace, angle brackets or quotes, and is case-insensitive. Trailing
     * punctuation stays in the match until extractUrls trims it.
     */
    private val supportedUrl = Regex("""https?://[^\s<>"']+""", RegexOption.IGNORE_CASE)
    private val bracketTitle = Regex("")
    private val hashtagTitle = Regex("")
    private val trailingPunctuation = setOf(
        '.', ',', ';', ':', '!', '?', '。', '，', '；', '：', '！', '？', '、',
        ')', ']', '}', '）', '】', '》', '」', '』', '…',
    )
    /**
     * The whole path must match, because matches() is anchored; "/douyin/webcast/reflow/123/"
     * passes and "/douyin/webcast/reflow/abc" does not.
     */
    private val REDIRECT_PATH = Regex("""/douyin/webcast/reflow/[0-9]+/?""")

    /**
     * Results keep text order; distinct runs after trimming, so "x." and "x" collapse into one
     * entry.
     */
    fun extractUrls(text: String): List<String> {
        return supportedUrl.findAll(text)
            .map { match -> match.value.trimEnd { it in trailingPunctuation } }
            .filter { isSupportedUrl(it) }
            .distinct()
            .toList()
    }

    fun firstUrl(text: String): String? = extractUrls(text).firstOrNull()

    fun parse(text: String): LiveInput {
        // The hint is taken from the whole text, and only the page variants carry it.
        val titleHint = extractTitleHint(text)
        val url = firstUrl(text)
            ?: return LiveInput.Unsupported("未找到受支持的直播页或合法 FLV 地址")

        // The URI constructor throws on bad syntax, and runCatching turns that into Unsupported.
        val uri = runCatching { URI(url) }.getOrNull()
            ?: return LiveInput.Unsupported("")
        val host = uri.host.orEmpty().lowercase(Locale.ROOT)

        return when {
            // Checked first, so an allowed FLV URL becomes DirectFlv even if a page rule would
            // also match.
            FlvRequestPolicy.isAllowedFlv(url) -> LiveInput.DirectFlv(url, platformForUrl(url))
            // Must come before the generic Douyin branch, because v.douyin.com also ends with
            // ".douyin.com".
            isAllowedDouyinPageUrl(url) && host == DOUYIN_SHORT_HOST -> LiveInput.DouyinShortLink(url, titleHint)
            isAllowedDouyinPageUrl(url) -> LiveInput.DouyinPage(url, titleHint)
            isAllowedKuaishouPageUrl(url) -> LiveInput.KuaishouPage(url, titleHint)
            isAllowedXiaohongshuPageUrl(url) -> LiveInput.XiaohongshuPage(url, titleHint)
            isAllowedTaobaoRoomUrl(url) -> LiveInput.TaobaoRoom(url, URI(url).queryParameter("liveId").orEmpty())
            else -> LiveInput.Unsupported("链接不是受支持的直播地址")
        }
    }

    fun isAllowedKuaishouPageUrl(value: String): Boolean =
        isAllowedPageUrl(value, setOf("kuaishou.com", "ksurl.cn"))

    fun isAllowedXiaohongshuPageUrl(value: String): Boolean =
        isAllowedPageUrl(value, setOf("", ""))

    /**
     * Stricter than the page checks: the host must match exactly, the path must be "/live"
     * ignoring case, and liveId must be all digits.
     */
    fun isAllowedTaobaoRoomUrl(value: String): Boolean =
        runCatching {
            val uri = URI(value)
            uri.scheme.equals("https", true) &&
                uri.host.equals("", true) &&
                uri.path.orEmpty().equals("/live", ignoreCase = true) &&
                uri.queryParameter("liveId")?.matches(Regex("[0-9]+")) == true
        }.getOrDefault(false)

    /**
     * The first match wins, and Douyin also accepts the webcast redirect host.
     */
    fun platformForUrl(value: String): LivePlatform = when {
        isAllowedDouyinPageUrl(value) || isAllowedDouyinRedirectUrl(value) -> LivePlatform.DOUYIN
        isAllowedKuaishouPageUrl(value) -> LivePlatform.KUAISHOU
        isAllowedXiaohongshuPageUrl(value) -> LivePlatform.XIAOHONGSHU
        isAllowedTaobaoRoomUrl(value) -> LivePlatform.TAOBAO
        else -> LivePlatform.UNKNOWN
    }

    fun isAllowedPageUrl(value: String): Boolean = platformForUrl(value) != LivePlatform.UNKNOWN

    fun stableEntryUrl(input: String): String {
        val url = firstUrl(input) ?: return input.trim()
        return when (platformForUrl(url)) {
            LivePlatform.DOUYIN, LivePlatform.KUAISHOU, LivePlatform.XIAOHONGSHU, LivePlatform.TAOBAO ->
                url.substringBefore('#')
            LivePlatform.UNKNOWN -> url
        }
    }

    /**
     * A bracketed title wins over a hashtag one, and blank group 1 values become null.
     */
    fun extractTitleHint(text: String): String? {
        val bracketed = bracketTitle.find(text)?.groupValues?.getOrNull(1)?.trim()
        if (!bracketed.isNullOrBlank()) return bracketed
        return hashtagTitle.find(text)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

    fun isAllowedDouyinPageUrl(value: String): Boolean =
        runCatching {
            val uri = URI(value)
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                isAllowedDouyinHost(uri.host)
        }.getOrDefault(false)

    fun isAllowedDouyinRedirectUrl(value: String): Boolean =
        runCatching {
            val uri = URI(value)
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                uri.host.equals(DOUYIN_REDIRECT_HOST, ignoreCase = true) &&
                (uri.path ?: "")
                    .matches(
                        REDIRECT_PATH
                    )
        }.getOrDefault(false)

    /**
     * The leading dot makes "notdouyin.com" fail while "live.douyin.com" passes; a null host
     * returns false.
     */
    fun isAllowedDouyinHost(host: String?): Boolean {
        val value = host?.trimEnd(*charArrayOf())?.lowercase(Locale.ROOT) ?: return false
        return value == DOUYIN_ROOT_HOST || value.endsWith(".$DOUYIN_ROOT_HOST")
    }

    internal fun isSupportedUrl(value: String): Boolean =
        isAllowedPageUrl(value) || FlvRequestPolicy.isAllowedFlv(value)

    /**
     * A URI without a host returns false through the labeled return.
     */
    private fun isAllowedPageUrl(value: String, roots: Set<String>): Boolean =
        runCatching {
            val uri = URI(value)
            val host = uri.host?.trimEnd(*charArrayOf())?.lowercase(Locale.ROOT) ?: return@runCatching false
            uri.scheme.equals("https", ignoreCase = true) &&
                uri.userInfo == null &&
                (uri.port == -1 || uri.port == 443) &&
                roots.any { root -> host == root || host.endsWith(".$root") }
        }.getOrDefault(false)

    /**
     * Keys are decoded and compared ignoring case, and the first matching entry's decoded value
     * wins. An entry without "=" yields "", and an entry that fails to decode is skipped.
     */
    private fun URI.queryParameter(name: String): String? =
        rawQuery.orEmpty()
            .split(*charArrayOf())
            .asSequence()
            .mapNotNull { entry ->
                val key = runCatching {
                    URLDecoder.decode(entry.substringBefore('='), "UTF-8")
                }.getOrNull()
                if (!key.equals(name, ignoreCase = true)) {
                    null
                } else {
                    runCatching {
                        URLDecoder.decode(entry.substringAfter('=', missingDelimiterValue = ""), "UTF-8")
                    }.getOrNull()
                }
            }
            .firstOrNull()
}
