/*
 * Loads the signed-in client's profile by wrapping the authenticated me() call in
 * serverClient.callWithRetry.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ClientMe

internal suspend fun AccountViewModel.loadClientMe(): ClientMe =
    serverClient.callWithRetry { serverClient.authenticatedApi.me() }
