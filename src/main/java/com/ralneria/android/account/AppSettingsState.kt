/*
 * Snapshot of stored settings; both toggles default to true and the dismissal time to zero.
 */
package com.ralneria.android.account

data class AppSettingsState(
    val theme: LocalThemeMode,
    val backgroundPlaybackEnabled: Boolean = true,
    val compactOverlayEnabled: Boolean = true,
    val backgroundGuideDismissedAt: Long = 0L,
)
