package com.ralneria.android.playback

/** What a play/pause toggle from the notification or media session does. */
enum class PlaybackToggleAction {
    PAUSE,
    RESUME,
    /**
     * IGNORE leaves the session exactly as it is.
     */
    IGNORE,
}
