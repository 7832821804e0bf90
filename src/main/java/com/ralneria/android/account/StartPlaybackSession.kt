/*
 * Opens a playback session on the server, describing this device and whether a timed license
 * applies, and returns the new session.
 */
package com.ralneria.android.account

import android.os.Build
import com.ralneria.android.promotion.CreatePlaybackSessionRequest
import com.ralneria.android.promotion.LicenseSummary
import com.ralneria.android.promotion.PlaybackSession

/**
 * The device name joins manufacturer and model with a space and trims the ends, so an empty model
 * leaves just the manufacturer; shouldUseTimedLicense decides the timed flag from the refreshed
 * license.
 */
internal suspend fun AccountViewModel.startPlaybackSession(refreshedLicense: LicenseSummary): PlaybackSession =
    serverClient.authenticatedApi.createPlaybackSession(
        CreatePlaybackSessionRequest(
            installationId,
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            shouldUseTimedLicense(refreshedLicense),
        ),
    )
