/*
 * Exchanges a normalized user name and password for a token pair.
 */
package com.ralneria.android.promotion

internal suspend fun PromotionViewModel.requestTokens(
    normalizedUserName: String,
    password: String,
): TokenPair {
    // 登录接口本身不携带 Token，由无鉴权的公共接口申请。
    return client.publicApi().login(LoginRequest(normalizedUserName, password))
}
