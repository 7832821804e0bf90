package com.ralneria.android.account

import com.ralneria.android.promotion.ClientMe
import com.ralneria.android.promotion.ConfirmRegistrationRequest

// An empty referral code is sent as null.
internal suspend fun AccountViewModel.serverRegisterResponse(email: String, code: String, referralCode: String): ClientMe =
    serverClient.publicApi().confirmRegistration(
        ConfirmRegistrationRequest(
            email.trim(),
            code.trim(),
            referralCode.trim().ifEmpty { null },
        ),
    )
