/*
 * Sends the refresh token to the public logout call and returns nothing.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.RefreshRequest

internal suspend fun AccountViewModel.logoutRequest(refreshToken: String) {
    serverClient.publicApi().logout(RefreshRequest(refreshToken))
}
