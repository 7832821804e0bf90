/*
 * Asks the public API to send a password reset code and returns its confirmation.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.PasswordResetCodeRequest
import com.ralneria.android.promotion.RegistrationCodeSent

internal suspend fun AccountViewModel.sendPasswordResetCodeRequest(email: String): RegistrationCodeSent {
    // The email is trimmed first, so stray spaces don't change the address.
    return serverClient.publicApi().sendPasswordResetCode(
        PasswordResetCodeRequest(email.trim())
    )
}
