/*
 * Retries after a pause, restarting discovery from the last user input and the resolved page
 * title.
 */
package com.ralneria.android

import kotlinx.coroutines.delay

internal suspend fun RalneRiaViewModel.reconnectAfterDelay(attempt: Int, sessionId: Long) {
    // Wait one second per attempt before retrying.
    delay(attempt * 1_000L)
    // A newer session, or a state other than Reconnecting, cancels this retry silently after the
    // delay.
    if (activeSessionId != sessionId || mutableState.value !is RalneRiaState.Reconnecting) return
    val input = mutableLastInput.value
    if (input.isBlank()) {
        failIfCurrent(sessionId, "RECONNECT_FAILED", IllegalStateException("没有可用于刷新的直播间地址"))
        return
    }
    automaticReconnect = true
    start(input, mutableResolvedPageTitle.value)
}
