/*
 * Maps a failure to a FailureCategory, either from an HTTP status code or by keyword search in an
 * error message, with no shared state.
 */
package com.ralneria.android.discovery

object FailureClassifier {
    /**
     * A null status (no response at all) counts as NETWORK, as does any 5xx; other unlisted codes,
     * such as 200 or 302, fall through to PARSE_FAILED.
     */
    fun fromHttpStatus(status: Int?): FailureCategory = when (status) {
        401, 403 -> FailureCategory.AUTH_REQUIRED
        429 -> FailureCategory.RATE_LIMITED
        404, 410 -> FailureCategory.OFFLINE
        null -> FailureCategory.NETWORK
        in 500..599 -> FailureCategory.NETWORK
        else -> FailureCategory.PARSE_FAILED
    }

    /**
     * Matching is case-insensitive substring search, and branch order breaks ties: "Login timeout"
     * hits AUTH_REQUIRED before reaching the NETWORK keywords.
     */
    fun fromMessage(message: String): FailureCategory {
        val lower = message.lowercase()
        return when {
            listOf("429", "rate limit", "限流").any(lower::contains) -> FailureCategory.RATE_LIMITED
            listOf("401", "403", "login", "验证", "登录").any(lower::contains) -> FailureCategory.AUTH_REQUIRED
            listOf("404", "410", "offline", "ended", "下播").any(lower::contains) -> FailureCategory.OFFLINE
            listOf("timeout", "timed out", "network", "connection").any(lower::contains) -> FailureCategory.NETWORK
            listOf("codec", "unsupported", "invalid data").any(lower::contains) -> FailureCategory.UNSUPPORTED_CODEC
            listOf("parse", "json", "未发现").any(lower::contains) -> FailureCategory.PARSE_FAILED
            else -> FailureCategory.UNKNOWN
        }
    }
}
