/*
 * Logs in through the public API and returns the resulting token pair.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.LoginRequest
import com.ralneria.android.promotion.TokenPair

internal suspend fun AccountViewModel.loginTokens(identifier: String, password: String): TokenPair {
    // Only the identifier is trimmed; the password is sent exactly as typed.
    return serverClient.publicApi().login(LoginRequest(identifier.trim(), password))
}
