/*
 * Holds peak and RMS levels per channel, and Empty is the all-zero default.
 */
package com.ralneria.android

data class AudioMeter(
    val leftPeak: Float = 0f,
    val rightPeak: Float = 0f,
    val leftRms: Float = 0f,
    val rightRms: Float = 0f,
) {
    companion object {
        val Empty = AudioMeter()
    }
}
