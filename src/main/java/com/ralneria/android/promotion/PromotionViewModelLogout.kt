package com.ralneria.android.promotion

/**
 * Only the refresh token is sent, so logout can run after the access token has expired.
 */
internal suspend fun PromotionViewModel.logoutRemote(refreshToken: String) {
    // 退出接口由 Refresh Token 自证身份。
    client.publicApi().logout(RefreshRequest(refreshToken))
}
