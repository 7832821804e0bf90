/*
 * Completes a password reset through the public API with an email, a reset code and a new
 * password.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ConfirmPasswordResetRequest

internal suspend fun AccountViewModel.confirmPasswordResetRequest(email: String, code: String, newPassword: String) {
    // Email and code are trimmed of surrounding whitespace, so " AB12 " becomes "AB12"; the new
    // password is sent exactly as given.
    serverClient.publicApi().confirmPasswordReset(
        ConfirmPasswordResetRequest(
            email.trim(),
            code.trim(),
            newPassword,
        ),
    )
}
