/*
 * Reports an ongoing playback session to the server as a heartbeat through the authenticated API.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.HeartbeatResponse
import com.ralneria.android.promotion.PlaybackHeartbeatRequest
import com.ralneria.android.promotion.PlaybackSession

/**
 * The request pairs the session's token with this installation's id.
 */
internal suspend fun AccountViewModel.startHeartbeatRequest(session: PlaybackSession): HeartbeatResponse =
    serverClient.authenticatedApi.heartbeat(
        PlaybackHeartbeatRequest(
            session.sessionToken,
            installationId,
        ),
    )
