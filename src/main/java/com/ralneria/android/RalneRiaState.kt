/*
 * Closed set of eight player states; Idle, Paused and Error carry no sessionId, while the rest are
 * tied to one session.
 */
package com.ralneria.android

import com.ralneria.android.discovery.LivePlatform

sealed interface RalneRiaState {
    data object Idle : RalneRiaState
    /**
     * Callers that omit platform get LivePlatform.DOUYIN.
     */
    data class Discovering(
        val sessionId: Long,
        val pageUrl: String,
        val platform: LivePlatform = LivePlatform.DOUYIN,
    ) : RalneRiaState
    data class Opening(val sessionId: Long) : RalneRiaState
    data class Playing(val sessionId: Long, val detail: String?) : RalneRiaState
    data object Paused : RalneRiaState
    data class Reconnecting(val sessionId: Long, val attempt: Int) : RalneRiaState
    data class Error(val code: String, val message: String) : RalneRiaState
    data class Stopping(val sessionId: Long) : RalneRiaState
}
