/*
 * Fetches a live page once, logs the request and response through DiagnosticLogFormatter, and
 * turns the outcome into an HttpFlvDiscoveryResult. The public fetch uses the shared client, and
 * the internal overload takes any client. The headers built here are sent with the page request
 * and then handed to PlatformDiscoveryCoordinator, so extraction sees the same user agent and
 * referer the page saw.
 */
package com.ralneria.android.discovery

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The HTTP stage of page discovery: fetches the live page with the platform's user agent and
 * referer, then extracts FLV candidates through the platform's adapter. Failures are reported in
 * the result, never thrown.
 */
object HttpFlvDiscovery {
    internal const val DEFAULT_USER_AGENT =
        "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0 Mobile Safari/537.36"

    /**
     * Follows redirects itself and gives up a connect or a read after 10 seconds;
     * DouyinShortLinkResolver builds on this client with redirects turned off.
     */
    internal val client = OkHttpClient.Builder()
        .followRedirects(true)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    fun fetch(pageUrl: String, platform: LivePlatform, onLog: (String) -> Unit): HttpFlvDiscoveryResult =
        fetch(pageUrl, platform, client, onLog)

    internal fun fetch(
        pageUrl: String,
        platform: LivePlatform,
        client: OkHttpClient,
        onLog: (String) -> Unit,
    ): HttpFlvDiscoveryResult {
        val startedAt = System.nanoTime()
        // Nanoseconds since the start, in whole milliseconds; 2_500_000 ns gives 2.
        fun elapsedMs() = (System.nanoTime() - startedAt) / 1_000_000
        val headers = buildMap {
            put("user-agent", FlvRequestPolicy.platformUserAgent(platform, DEFAULT_USER_AGENT))
            // A null or blank referer is left out rather than sent empty.
            FlvRequestPolicy.platformReferer(platform)?.takeIf { it.isNotBlank() }?.let { put("referer", it) }
        }
        onLog("HTTP 页面请求：${DiagnosticLogFormatter.url(pageUrl)}，请求头=${DiagnosticLogFormatter.headers(headers)}")
        val request = Request.Builder().url(pageUrl).get().apply {
            headers.forEach { (name, value) -> header(name, value) }
        }.build()
        return try {
            client.newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                // The address after any redirects the client followed, not pageUrl; it is logged,
                // reported and passed to extraction.
                val finalUrl = response.request.url.toString()
                onLog("HTTP 页面响应：HTTP=${response.code}，长度=${body.length}，最终地址=${DiagnosticLogFormatter.url(finalUrl)}")
                // A non-2xx answer returns from inside use, so the response is still closed and
                // extraction is skipped; the status code picks the failure category.
                if (!response.isSuccessful) {
                    return HttpFlvDiscoveryResult(
                        finalUrl = finalUrl,
                        statusCode = response.code,
                        bodyBytes = body.length,
                        elapsedMs = elapsedMs(),
                        pageTitle = null,
                        candidates = emptyList(),
                        failure = "页面请求失败：HTTP ${response.code}",
                        failureCategory = FailureClassifier.fromHttpStatus(response.code),
                    )
                }
                val candidates = PlatformDiscoveryCoordinator.extract(platform, finalUrl, body, headers)
                onLog("HTTP 页面提取 FLV：${candidates.size} 个")
                HttpFlvDiscoveryResult(
                    finalUrl = finalUrl,
                    statusCode = response.code,
                    bodyBytes = body.length,
                    elapsedMs = elapsedMs(),
                    pageTitle = DouyinFlvExtractor.extractPageTitle(body),
                    candidates = candidates,
                    failure = null,
                )
            }
        } catch (error: IOException) {
            // Connect, read and timeout errors all arrive here; only the exception's class name is
            // logged, while its message goes into the result.
            onLog("HTTP 页面请求失败：${error.javaClass.simpleName}")
            HttpFlvDiscoveryResult(
                finalUrl = null,
                statusCode = null,
                bodyBytes = 0,
                elapsedMs = elapsedMs(),
                pageTitle = null,
                candidates = emptyList(),
                failure = error.message ?: error.javaClass.simpleName,
                failureCategory = FailureCategory.NETWORK,
            )
        }
    }
}
