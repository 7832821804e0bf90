/*
 * Checks whether a discovered FLV candidate can really be fetched. The URL is first screened by
 * FlvRequestPolicy. A one-byte ranged GET is then sent with the platform's playback headers, and
 * the final URL, status and Content-Type of the response decide reachability. Every outcome,
 * including policy rejection and I/O failure, is returned as a FlvCandidateProbeResult rather than
 * thrown.
 */
package com.ralneria.android.discovery

import java.io.IOException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request

object FlvCandidateProbe {
    /**
     * Used by the public probe overload. Redirects are followed so the URL reached after them can
     * be validated again.
     */
    private val defaultClient: OkHttpClient =
        OkHttpClient
            .Builder()
            .followRedirects(true)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()

    fun probe(candidate: FlvCandidate): FlvCandidateProbeResult = probe(candidate, defaultClient)

    /**
     * This overload takes the client as a parameter, so callers in the same module can pass their
     * own OkHttpClient.
     */
    internal fun probe(
        candidate: FlvCandidate,
        client: OkHttpClient,
    ): FlvCandidateProbeResult {
        val validation = FlvRequestPolicy.validateFlv(candidate.url, candidate.platform)
        if (!validation.allowed) {
            return FlvCandidateProbeResult(
                reachable = false,
                finalUrl = candidate.url,
                failureReason = validation.reason ?: "候选 URL 不受支持",
            )
        }
        // Range bytes=0-0 asks for only the first byte, so a live stream is not downloaded just to
        // test it; both 200 and 206 count as success.
        val request =
            Request
                .Builder()
                .url(candidate.url)
                .get()
                .header("Range", "bytes=0-0")
                .apply {
                    // These headers are added after Range, so a playback header named Range would
                    // replace it, because header() overwrites.
                    FlvRequestPolicy.playbackHeaders(candidate.platform, candidate.headers).forEach { (name, value) ->
                        header(name, value)
                    }
                }.build()
        return try {
            client.newCall(request).execute().use { response ->
                val finalUrl = response.request.url.toString()
                // The URL is validated a second time because following redirects may end on a
                // target the policy rejects.
                val finalValidation = FlvRequestPolicy.validateFlv(finalUrl, candidate.platform)
                val contentType = response.header("Content-Type").orEmpty()
                val successStatus = response.code in 200..299
                // A Content-Type containing mpegurl, such as application/vnd.apple.mpegurl, marks
                // an HLS playlist.
                val hlsRejected = contentType.contains("mpegurl", ignoreCase = true)
                FlvCandidateProbeResult(
                    reachable = successStatus && finalValidation.allowed && !hlsRejected,
                    statusCode = response.code,
                    contentType = contentType,
                    finalUrl = finalUrl,
                    failureReason =
                        when {
                            // The branches run in order, so only the first failure is reported; a
                            // 403 HLS response reports HTTP 403.
                            response.code !in 200..299 -> "HTTP ${response.code}"
                            !finalValidation.allowed -> finalValidation.reason ?: "重定向目标不受支持"
                            hlsRejected -> "响应是 HLS 而非 FLV"
                            else -> null
                        },
                )
            }
        } catch (error: IOException) {
            // Only IOException is caught. Its simple class name becomes the reason.
            FlvCandidateProbeResult(
                reachable = false,
                finalUrl = candidate.url,
                failureReason = error.javaClass.simpleName,
            )
        }
    }
}
