package com.ralneria.android.discovery

/**
 * What is known of a candidate's audio: nothing yet, or that the stream carries audio only.
 */
enum class AudioStreamProperty {
    /**
     * UNKNOWN means unchecked, not that the stream carries video.
     */
    UNKNOWN,
    ONLY_AUDIO,
}
