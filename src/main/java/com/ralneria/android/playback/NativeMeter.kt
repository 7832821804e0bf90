/*
 * Immutable stereo level snapshot holding peak and RMS values for each channel.
 */
package com.ralneria.android.playback

data class NativeMeter(
    val leftPeak: Float,
    val rightPeak: Float,
    val leftRms: Float,
    val rightRms: Float,
) {
    companion object {
        /**
         * All-zero reading used when no native meter data is available.
         */
        val Empty = NativeMeter(
            leftPeak = 0f,
            rightPeak = 0f,
            leftRms = 0f,
            rightRms = 0f,
        )
    }
}
