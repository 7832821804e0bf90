/*
 * Maps player state reports onto RalneRiaState, ignoring any report whose session is not the
 * active one. Each report is logged, and its lowercased state then picks a transition. Progress
 * states only change a session that is Opening or Playing. "playing" also starts the playback
 * notification with the resolved page title. Terminal states stop diagnostics and settle on Paused
 * or Idle depending on pauseRequested. An Error holds against stopping and terminal reports, but
 * an "error" report always replaces the state.
 */
package com.ralneria.android

import android.app.Application

import com.ralneria.android.playback.PlaybackNotificationService

internal fun handleNativeState(
    model: RalneRiaViewModel,
    sessionId: Long,
    state: String,
    detail: String?,
) {
    if (sessionId != model.activeSessionId) return
    // Lowercasing makes "PLAYING" and "playing" select the same branch; any state not listed below
    // is only logged.
    val normalizedState = state.lowercase()
    model.appendLog("播放器状态：$normalizedState${detail?.let { "：$it" }.orEmpty()}", sessionId)
    val current = model.mutableState.value
    when (normalizedState) {
        "opening", "buffering", "started" -> {
            // Only an Opening or Playing session returns to Opening, so a late buffering report
            // cannot revive a stopped, paused or failed session.
            if (current is RalneRiaState.Opening || current is RalneRiaState.Playing) {
                model.mutableState.value = RalneRiaState.Opening(sessionId)
            }
        }
        "playing" -> {
            if (current is RalneRiaState.Opening || current is RalneRiaState.Playing) {
                val context = model.getApplication<Application>().applicationContext
                PlaybackNotificationService.start(
                    context = context,
                    title = model.mutableResolvedPageTitle.value,
                )
                model.mutableState.value = RalneRiaState.Playing(sessionId, detail)
            }
        }
        "stopping" -> {
            if (current !is RalneRiaState.Error) {
                model.mutableState.value = RalneRiaState.Stopping(sessionId)
            }
        }
        "stopped", "idle", "ended" -> {
            // An Error stays as it is; a stop report arriving after it changes nothing.
            if (current is RalneRiaState.Error) return
            model.diagnosticsJob?.cancel()
            model.resetQueueDiagnostics()
            model.resetAudioMeter()
            val context = model.getApplication<Application>().applicationContext
            // pauseRequested picks both the notification and the final state, so a paused session
            // keeps a paused notification and ends in Paused rather than Idle.
            if (model.pauseRequested) {
                PlaybackNotificationService.showPaused(context)
            } else {
                PlaybackNotificationService.stop(context)
            }
            model.mutableState.value =
                if (model.pauseRequested) RalneRiaState.Paused else RalneRiaState.Idle
        }
        "error" -> {
            // Unlike the other branches, this overwrites any current state; a null detail is
            // replaced by a default message before formatting.
            model.mutableState.value =
                RalneRiaState.Error(
                    "NATIVE_ERROR",
                    model.playbackErrorMessage(
                        "NATIVE_ERROR",
                        detail ?: "原生播放器发生错误",
                    ),
                )
        }
    }
}
