/*
 * Requests a registration code through the public API for a new account.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.RegisterRequest
import com.ralneria.android.promotion.RegistrationCodeSent

internal suspend fun AccountViewModel.sendRegistrationCodeRequest(
    userName: String,
    email: String,
    password: String,
    referralCode: String
): RegistrationCodeSent {
    // User name and email are trimmed but the password is not; a referral code of "  " trims to
    // empty and is sent as null.
    return serverClient.publicApi().sendRegistrationCode(
        RegisterRequest(
            userName.trim(),
            email.trim(),
            password,
            referralCode.trim().takeIf { it.isNotEmpty() }
        )
    )
}
