package com.ralneria.android.account

import com.ralneria.android.promotion.LicenseSummary
import com.ralneria.android.promotion.PlaybackSession
import com.ralneria.android.promotion.PromotionApiException

private fun freeTrialClaimErrorMessage(exception: PromotionApiException): String {
    return when {
        // Error codes are matched case-insensitively by substring. A null code falls through to
        // the generic retry message.
        exception.errorCode?.contains("AlreadyClaimed", ignoreCase = true) == true -> "免费体验卡已领取过，不能重复领取。"
        exception.errorCode?.contains("NotEligible", ignoreCase = true) == true -> "当前账号暂不满足免费体验条件。"
        exception.errorCode?.contains("Revoked", ignoreCase = true) == true -> "当前账号授权已失效，请重新登录后重试。"
        else -> "免费体验领取失败，请稍后重试。"
    }
}

fun isExpiredServerSession(statusCode: Int, errorCode: String? = null): Boolean {
    return errorCode?.contains("InvalidRefreshToken", ignoreCase = true) == true ||
        errorCode?.contains("AccountInactive", ignoreCase = true) == true ||
        errorCode?.contains("UserRevoked", ignoreCase = true) == true
}

fun isExpiredServerSession(exception: PromotionApiException): Boolean {
    return isExpiredServerSession(exception.statusCode, exception.errorCode)
}

fun shouldUseTimedLicense(license: LicenseSummary): Boolean {
    // Zero or negative remaining seconds gives false, so an exhausted timed balance is never
    // selected.
    return license.expiresAt == null &&
            !license.isPermanent &&
            license.timedRemainingSeconds > 0
}

fun isActivityDurationSession(license: LicenseSummary, session: PlaybackSession): Boolean {
    // Blank counts as missing here, unlike the `== null` check in shouldUseTimedLicense. The
    // session must be billed as "Calendar" and carry its own expiry.
    return license.expiresAt.isNullOrBlank() &&
            !license.isPermanent &&
            session.billingMode.equals("Calendar", ignoreCase = true) &&
            !session.licenseExpiresAt.isNullOrBlank()
}

fun playbackEligibilityMessage(state: ServerAccountState): String? {
    if (!state.isAuthenticated) return "请先登录服务端账号，播放需要有效的服务端授权。"
    val license = state.license ?: return "尚未获取会员权益，请先打开“会员套餐”开通播放授权。"
    if (license.isValid) return null

    // Lowercased so the English substrings match any casing; the Chinese substrings are
    // unaffected.
    val status = license.status.lowercase()
    // Must come before the expiry and timed checks: a non-permanent license with no fixed expiry
    // but an activity expiry would otherwise fall into the timed branch below.
    if (!license.isPermanent && license.expiresAt == null && !license.activityExpiresAt.isNullOrBlank()) {
        return "活动时长已结束，开通会员或兑换时长后即可继续播放。"
    }
    // Checked after the activity case, so a license with a fixed expiry and zero remaining seconds
    // counts as expired even if its status text says nothing about expiry.
    if (status.contains("expire") || status.contains("到期") || (!license.expiresAt.isNullOrBlank() && license.timedRemainingSeconds <= 0)) {
        return "有效期已至，请续费或选择其他有效套餐后再播放。"
    }
    // Final fallback: any non-permanent license without a fixed expiry is treated as running out
    // of timed seconds, even when the status text is unrecognised.
    if (status.contains("timed") || status.contains("duration") || status.contains("时长") || (!license.isPermanent && license.expiresAt == null)) {
        return "剩余时长已用完，请先兑换播放时长后再播放。"
    }
    return "当前账号没有可用播放权限，请先开通有效会员套餐。"
}

fun playbackAuthorizationStatusMessage(status: String): String {
    val normalized = status
    return when {
        // Timed and duration are tested before expiry, so a status containing both words gets the
        // duration message.
        normalized.contains("timed", ignoreCase = true) ||
            normalized.contains("duration", ignoreCase = true) ||
            normalized.contains("时长") -> "本次播放已暂停，播放时长已用完。兑换时长后即可继续播放。"
        normalized.contains("expire", ignoreCase = true) ||
            normalized.contains("到期") -> "本次播放已暂停，会员授权已到期。续费后即可继续播放。"
        else -> "本次播放已暂停，播放权益需要更新。刷新权益后即可继续播放。"
    }
}

fun heartbeatAuthorizationFailure(exception: PromotionApiException): String? {
    // A dead server session takes priority over every playback error code, so the user is sent to
    // log in again first.
    if (isExpiredServerSession(exception)) {
        return "服务端登录状态已失效，请重新登录。"
    }
    return when {
        exception.errorCode.orEmpty().contains("InvalidPlaybackSession", ignoreCase = true) ->
            "播放会话已结束，请重新开始播放。"
        exception.errorCode.orEmpty().contains("LicenseRevoked", ignoreCase = true) ->
            "播放授权已失效，请检查会员权益后重新播放。"
        exception.errorCode.orEmpty().contains("LicenseExpired", ignoreCase = true) -> {
            // The LicenseExpired code covers both expiry kinds; only the message text containing
            // "timed" separates used-up seconds from calendar expiry.
            if (exception.message.orEmpty().contains("timed", ignoreCase = true)) {
                "播放时长已用完，兑换时长后即可继续播放。"
            } else {
                "播放授权已到期，续费后即可继续播放。"
            }
        }
        else -> null
    }
}

private fun playbackSessionStatusMessage(status: String): String {
    return playbackAuthorizationStatusMessage(status)
}

private fun cardRedeemErrorMessage(exception: PromotionApiException): String {
    val code = exception.errorCode.orEmpty()
    val message = exception.message
    return when {
        // Status 401 wins over any card error code or message, so an expired login never shows a
        // card-specific error.
        exception.statusCode == 401 -> "登录状态已失效，请重新登录后再兑换卡密。"
        code.contains("invalidcard", ignoreCase = true) ||
            message.contains("invalid card", ignoreCase = true) ||
            message.contains("卡密无效") -> "卡密无效或不可用，请检查卡密后重试。"
        code.contains("alreadyredeemed", ignoreCase = true) ||
            message.contains("already redeemed", ignoreCase = true) ||
            message.contains("已经兑换") -> "这张卡密已经兑换过了，不能重复使用。"
        code.contains("cardrevoked", ignoreCase = true) ||
            message.contains("revoked", ignoreCase = true) ||
            message.contains("已被撤销") -> "这张卡密已被撤销，无法兑换。"
        else -> "卡密兑换失败：$message"
    }
}

fun registrationErrorMessage(exception: PromotionApiException): String? {
    val code = exception.errorCode.orEmpty()
    val message = exception.message
    return when {
        // Codes and messages are matched by substring, so several server spellings map to one
        // message. The email case is tested before the username case.
        code.contains("EmailAlreadyRegistered", ignoreCase = true) ||
            code.contains("EmailAlready", ignoreCase = true) ||
            code.contains("EmailExists", ignoreCase = true) ||
            message.contains("email already", ignoreCase = true) ||
            message.contains("邮箱已注册") -> "该邮箱已注册，请直接登录或使用其他邮箱。"
        code.contains("UserNameAlreadyExists", ignoreCase = true) ||
            code.contains("UserNameAlready", ignoreCase = true) ||
            code.contains("UsernameExists", ignoreCase = true) ||
            code.contains("UserAlreadyExists", ignoreCase = true) ||
            message.contains("username already", ignoreCase = true) ||
            message.contains("用户名已存在") -> "该用户名已被使用，请更换用户名。"
        code.contains("PasswordPolicy", ignoreCase = true) -> "密码不符合要求：需 8-128 位，并同时包含字母和数字。"
        code.contains("InvalidRegistrationCode", ignoreCase = true) -> "验证码错误或已过期，请重新输入或重新获取验证码。"
        // Status 429 alone is enough to show the cooldown message, even when there is no
        // recognised code.
        code.contains("RegistrationCodeCooldown", ignoreCase = true) ||
            code.contains("TooMany", ignoreCase = true) ||
            code.contains("RateLimit", ignoreCase = true) ||
            exception.statusCode == 429 -> "验证码发送过于频繁，请稍后再试。"
        code.contains("EmailSend", ignoreCase = true) ||
            code.contains("Mail", ignoreCase = true) ||
            message.contains("邮件发送", ignoreCase = true) ||
            message.contains("email service", ignoreCase = true) -> "邮件暂时发送失败，请稍后重试。"
        else -> message
    }
}

fun passwordResetErrorMessage(exception: PromotionApiException): String? {
    val code = exception.errorCode.orEmpty()
    return when {
        code.contains("InvalidPasswordResetCode", ignoreCase = true) -> "验证码错误或已过期，请重新输入或重新获取验证码。"
        code.contains("PasswordResetCodeCooldown", ignoreCase = true) || exception.statusCode == 429 -> "验证码发送过于频繁，请按倒计时稍后再试。"
        code.contains("PasswordPolicy", ignoreCase = true) -> "密码不符合要求：需 8-128 位，并同时包含字母和数字。"
        else -> exception.message
    }
}

fun loginErrorMessage(exception: PromotionApiException): String? {
    val code = exception.errorCode.orEmpty()
    return when {
        // On login, 401 means wrong credentials rather than an expired session, and 403 means a
        // disabled account.
        code.contains("InvalidCredentials", ignoreCase = true) ||
            exception.statusCode == 401 -> "用户名或密码错误，请重新输入。"
        code.contains("AccountInactive", ignoreCase = true) ||
            exception.statusCode == 403 -> "账号已停用，无法登录，请联系客服。"
        else -> exception.message
    }
}

private fun playbackAuthorizationErrorMessage(exception: PromotionApiException): String {
    val message = exception.message.orEmpty()
    return when {
        exception.statusCode == 401 -> "登录状态已失效，未开始解析；请重新登录后再试。"
        exception.statusCode == 403 -> "当前账号没有播放权限，未开始解析；请检查会员权益。"
        // Here expiry is tested before timed, the reverse of the status mapping above, so a
        // message containing both words reads as expired.
        message.contains("expire", ignoreCase = true) ||
            message.contains("到期") -> "播放授权已到期，未开始解析；请续费或选择其他有效套餐。"
        message.contains("timed", ignoreCase = true) ||
            message.contains("duration", ignoreCase = true) ||
            message.contains("时长") -> "播放时长不足，未开始解析；请先兑换播放时长。"
        message.contains("device", ignoreCase = true) ||
            message.contains("设备") -> "设备授权数量已达上限，未开始解析；请先解绑其他设备。"
        message.contains("permission", ignoreCase = true) ||
            message.contains("license", ignoreCase = true) ||
            message.contains("授权") -> "当前账号没有播放权限，未开始解析；请检查会员权益。"
        else -> "无法创建播放授权，未开始解析：$message"
    }
}
