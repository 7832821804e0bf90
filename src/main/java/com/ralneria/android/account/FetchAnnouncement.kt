/*
 * Fetches the public announcement through the unauthenticated API, with no arguments.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PublicAnnouncement

internal suspend fun AccountViewModel.fetchAnnouncement(): PublicAnnouncement {
    return serverClient.publicApi().announcement()
}
