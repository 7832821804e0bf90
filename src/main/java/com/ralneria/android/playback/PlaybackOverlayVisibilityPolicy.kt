package com.ralneria.android.playback

/**
 * The compact overlay stands in for the app while it is in the background: it shows only when the
 * setting is on, the overlay permission is granted and the app is not in the foreground.
 */
object PlaybackOverlayVisibilityPolicy {
    /**
     * All three must hold; any false, such as the app in the foreground, hides the overlay.
     */
    fun shouldShow(
        compactOverlayEnabled: Boolean,
        overlayPermissionGranted: Boolean,
        ralneriaInForeground: Boolean,
    ): Boolean = compactOverlayEnabled && overlayPermissionGranted && !ralneriaInForeground
}
