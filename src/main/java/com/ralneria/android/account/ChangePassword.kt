/*
 * Sends the current and new password, in that order, through the authenticated API; nothing is
 * returned and any failure reaches the caller.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ChangePasswordRequest

internal suspend fun AccountViewModel.changePasswordRequest(currentPassword: String, newPassword: String) {
    serverClient.authenticatedApi.changePassword(
        ChangePasswordRequest(
            currentPassword,
            newPassword,
        ),
    )
}
