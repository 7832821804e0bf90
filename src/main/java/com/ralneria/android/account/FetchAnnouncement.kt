package com.ralneria.android.account

import com.ralneria.android.promotion.PublicAnnouncement

/**
 * Uses the public API, so it needs no signed-in session.
 */
private suspend fun AccountViewModel.fetchAnnouncement(): PublicAnnouncement {
    return serverClient.publicApi().announcement()
}
