/*
 * Playback actions that can be published through PlaybackControlBus.
 */
package com.ralneria.android.playback

enum class PlaybackCommand {
    TOGGLE,
    STOP,
    PREVIOUS,
    NEXT,
}
