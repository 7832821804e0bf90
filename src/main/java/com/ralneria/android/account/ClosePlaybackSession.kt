/*
 * Ends a playback session by sending its session token together with this installation's id
 * through the authenticated API.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PlaybackHeartbeatRequest
import com.ralneria.android.promotion.PlaybackSession

internal suspend fun AccountViewModel.closePlaybackSession(session: PlaybackSession) {
    // Closing reuses the heartbeat request shape, with the token first and the installation id
    // second.
    serverClient.authenticatedApi.closePlayback(
        PlaybackHeartbeatRequest(
            session.sessionToken,
            installationId,
        ),
    )
}
