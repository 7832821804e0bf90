/*
 * Maps native error codes and messages to failure categories, and decides which input-open
 * failures count as transient connection problems.
 */
package com.ralneria.android.playback

import com.ralneria.android.discovery.FailureCategory
import com.ralneria.android.discovery.FailureClassifier

object PlaybackFailurePolicy {
    const val NetworkUnavailableMessage = "网络异常，请检查直播状态或连接"

    /**
     * Matched as substrings of the lowercased error message.
     */
    private val RECOVERABLE_CONNECTION_FAILURES = listOf(
        "connection timed out",
        "operation timed out",
        "network is unreachable",
        "no route to host",
        "connection refused",
        "connection reset by peer",
    )

    /**
     * A stalled stream is always a network failure; open-input failures are classified by
     * message; otherwise "codec" or "unsupported" in any case means an unsupported codec.
     */
    fun classify(code: String, message: String): FailureCategory {
        return if (code == "STREAM_STALLED") {
            FailureCategory.NETWORK
        } else if (code == "INPUT_OPEN_FAILED") {
            FailureClassifier.fromMessage(message)
        } else if (message.contains("codec", ignoreCase = true) ||
            message.contains("unsupported", ignoreCase = true)
        ) {
            FailureCategory.UNSUPPORTED_CODEC
        } else {
            FailureCategory.UNKNOWN
        }
    }

    fun isRecoverableInputOpenFailure(code: String, message: String): Boolean {
        // Any other code returns false. Matching ignores case, so "Connection Reset By Peer" under
        // INPUT_OPEN_FAILED is recoverable.
        return code == "INPUT_OPEN_FAILED" &&
            RECOVERABLE_CONNECTION_FAILURES.any { message.lowercase().contains(it) }
    }
}
