/*
 * Pairs each channel option with a display label and its output channel count.
 */
package com.ralneria.android

enum class AudioChannelMode(val label: String, val outputChannels: Int) {
    MONO(label = "单声道", outputChannels = 1),
    STEREO(label = "双声道", outputChannels = 2),
}
