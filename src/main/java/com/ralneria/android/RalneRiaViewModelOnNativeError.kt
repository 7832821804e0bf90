package com.ralneria.android

import android.app.Application

import com.ralneria.android.playback.PlaybackFailurePolicy
import com.ralneria.android.playback.PlaybackNotificationService

internal fun handleNativeError(
    model: RalneRiaViewModel,
    sessionId: Long,
    code: String,
    message: String,
) {
    // Errors from a superseded session are ignored.
    if (sessionId != model.activeSessionId) return
    // Recovery is tried in order: reconnect on a stalled stream, then the next candidate, then an
    // input-open retry. Playback ends only when none applies.
    if (code == "STREAM_STALLED") {
        model.scheduleReconnect(sessionId)
        return
    }
    if (
        code == "INPUT_OPEN_FAILED" &&
        model.tryOpenNextCandidate(sessionId)
    ) {
        return
    }
    if (
        PlaybackFailurePolicy.isRecoverableInputOpenFailure(
            code,
            message,
        )
    ) {
        model.scheduleInputOpenReconnect(sessionId)
        return
    }
    model.cancelDiscovery()
    val context = model.getApplication<Application>().applicationContext
    PlaybackNotificationService.stop(context)
    val displayMessage = model.playbackErrorMessage(code, message)
    model.appendLog("播放错误：$code：$displayMessage", sessionId)
    model.resetAudioMeter()
    model.mutableState.value = RalneRiaState.Error(code, displayMessage)
}
