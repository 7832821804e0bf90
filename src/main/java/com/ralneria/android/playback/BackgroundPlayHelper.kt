package com.ralneria.android.playback

import android.content.Context
import android.provider.Settings

/** Reads the system permissions that background playback depends on. */
object BackgroundPlayHelper {
    /**
     * Read fresh on each call, as the user can revoke it in system settings.
     */
    fun canDrawOverlay(context: Context): Boolean = Settings.canDrawOverlays(context)
}
