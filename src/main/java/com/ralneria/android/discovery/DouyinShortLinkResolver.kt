package com.ralneria.android.discovery

import java.io.IOException
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Follows a Douyin short link's redirects one hop at a time. Hops are followed only while they
 * stay on Douyin's page or reflow addresses; the first other target ends the walk and is
 * returned for the caller to judge.
 */
object DouyinShortLinkResolver {
    private const val MAX_REDIRECTS = 5

    /** The page fetcher's client and its timeouts, with redirects left to this walk. */
    private val client = HttpFlvDiscovery.client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    fun resolve(url: String): ResolvedDouyinUrl = resolve(url, client)

    internal fun resolve(url: String, client: OkHttpClient): ResolvedDouyinUrl {
        var current = url
        var redirects = 0
        while (true) {
            val request = Request.Builder().url(current).header("User-Agent", HttpFlvDiscovery.DEFAULT_USER_AGENT).get().build()
            // use closes each response before the next hop is requested.
            val next = client.newCall(request).execute().use { response ->
                if (!response.isRedirect) {
                    if (!response.isSuccessful) throw IOException("短链接请求失败：HTTP ${response.code}")
                    return ResolvedDouyinUrl(url, current, redirects)
                }
                val location = response.header("Location") ?: throw IOException("短链接跳转缺少目标地址")
                // Location may be relative, so it is resolved against the address just requested.
                current.toHttpUrl().resolve(location)?.toString() ?: throw IOException("短链接跳转目标无效")
            }
            redirects += 1
            current = next
            // A target off Douyin's addresses is returned without being requested.
            if (!LiveInputParser.isAllowedDouyinRedirectUrl(next) && !LiveInputParser.isAllowedDouyinPageUrl(next)) {
                return ResolvedDouyinUrl(url, current, redirects)
            }
            // A fifth followed redirect that still stays on Douyin fails the walk instead of
            // requesting a sixth address.
            if (redirects >= MAX_REDIRECTS) throw IOException("短链接跳转次数过多")
        }
    }
}
