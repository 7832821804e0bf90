package com.ralneria.android.playback

import com.ralneria.android.RalneRiaState

/**
 * A toggle pauses a session that is running or on its way to play, resumes a paused one, and is
 * ignored while stopping, idle or failed.
 */
object PlaybackTogglePolicy {
    /**
     * This when has no else branch, so a new RalneRiaState fails to compile until it is given an
     * action here.
     */
    fun actionFor(state: RalneRiaState): PlaybackToggleAction = when (state) {
        is RalneRiaState.Playing,
        is RalneRiaState.Opening,
        is RalneRiaState.Discovering,
        is RalneRiaState.Reconnecting -> PlaybackToggleAction.PAUSE
        RalneRiaState.Paused -> PlaybackToggleAction.RESUME
        RalneRiaState.Idle,
        is RalneRiaState.Error,
        is RalneRiaState.Stopping -> PlaybackToggleAction.IGNORE
    }
}
