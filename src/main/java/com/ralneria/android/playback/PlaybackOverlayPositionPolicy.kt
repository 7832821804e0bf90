/*
 * Top offset for the overlay, where a negative inset such as -8 gives 0.
 */
package com.ralneria.android.playback

import kotlin.ranges.coerceAtLeast

object PlaybackOverlayPositionPolicy {
    fun topOffset(systemTopInset: Int): Int = systemTopInset.coerceAtLeast(0)
}
