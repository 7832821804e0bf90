package com.ralneria.android.discovery

/**
 * Why discovery or playback failed; the name also forms error codes such as TAOBAO_OFFLINE.
 */
enum class FailureCategory {
    /**
     * Renaming a constant changes every error code built from its name.
     */
    AUTH_REQUIRED,
    RATE_LIMITED,
    OFFLINE,
    NETWORK,
    PARSE_FAILED,
    UNSUPPORTED_CODEC,
    UNKNOWN,
}
