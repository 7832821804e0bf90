package com.ralneria.android.playback

/**
 * What background playback can do right now: whether the setting lets playback go on after the
 * app leaves the screen, and whether the compact overlay may be drawn. Refreshed when playback
 * starts.
 */
data class BackgroundPlayStatus(
    val backgroundPlaybackEnabled: Boolean = true,
    val overlayPermissionGranted: Boolean = false,
)
