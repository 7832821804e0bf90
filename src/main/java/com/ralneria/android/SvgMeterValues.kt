/*
 * Immutable set of left and right peak and RMS levels plus a colour string.
 */
package com.ralneria.android

internal data class SvgMeterValues(
    val leftPeak: Float,
    val rightPeak: Float,
    val leftRms: Float,
    val rightRms: Float,
    val color: String
)
