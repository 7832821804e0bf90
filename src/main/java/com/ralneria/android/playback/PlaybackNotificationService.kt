/*
 * Facade that passes playback notification start, pause and stop requests to
 * Media3PlaybackService.
 */
package com.ralneria.android.playback

import android.content.Context

object PlaybackNotificationService {
    fun start(context: Context, title: String? = null) {
        Media3PlaybackService.start(context, title)
    }

    fun stop(context: Context) {
        Media3PlaybackService.stop(context)
        // Stopping also closes the playback overlay.
        PlaybackOverlayService.stop(context)
    }

    fun showPaused(context: Context) {
        Media3PlaybackService.showPaused(context)
    }
}
