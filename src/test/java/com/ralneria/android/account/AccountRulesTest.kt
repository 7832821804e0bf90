/*
 * Unit-tests the account rules without Android. It covers which message playback eligibility gives
 * for each account and licence shape, and how PromotionApiException statuses and codes map to
 * login, registration, reset and heartbeat messages. It also covers when a timed licence applies.
 * error and signedIn build the inputs with only the fields each case needs.
 */
package com.ralneria.android.account

import com.ralneria.android.promotion.ClientMe
import com.ralneria.android.promotion.LicenseSummary
import com.ralneria.android.promotion.PromotionApiException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountRulesTest {
    /**
     * The third argument is null in every case here.
     */
    private fun error(status: Int, code: String? = null, message: String = "server says") =
        PromotionApiException(status, code, null, message)

    private fun signedIn(license: LicenseSummary?) = ServerAccountState(account = ClientMe(userName = "amy"), license = license)

    @Test
    fun `playback eligibility names what stands in the way`() {
        // Cases run from no account, to no licence, to a valid one that yields no message, then a
        // past activity or calendar expiry, an empty licence read as out of time, and a permanent
        // but suspended licence.
        assertEquals("请先登录服务端账号，播放需要有效的服务端授权。", playbackEligibilityMessage(ServerAccountState()))
        assertEquals("尚未获取会员权益，请先打开“会员套餐”开通播放授权。", playbackEligibilityMessage(signedIn(null)))
        assertNull(playbackEligibilityMessage(signedIn(LicenseSummary(isValid = true))))
        assertEquals(
            "活动时长已结束，开通会员或兑换时长后即可继续播放。",
            playbackEligibilityMessage(signedIn(LicenseSummary(activityExpiresAt = "2020-01-01T00:00:00Z"))),
        )
        assertEquals(
            "有效期已至，请续费或选择其他有效套餐后再播放。",
            playbackEligibilityMessage(signedIn(LicenseSummary(expiresAt = "2020-01-01T00:00:00Z"))),
        )
        assertEquals("剩余时长已用完，请先兑换播放时长后再播放。", playbackEligibilityMessage(signedIn(LicenseSummary())))
        assertEquals(
            "当前账号没有可用播放权限，请先开通有效会员套餐。",
            playbackEligibilityMessage(signedIn(LicenseSummary(isPermanent = true, status = "Suspended"))),
        )
    }

    @Test
    fun `expired sessions and server errors map to their messages`() {
        assertTrue(isExpiredServerSession(error(401, "Auth:InvalidRefreshToken")))
        // A 401 alone is not enough: only the refresh-token code counts as an expired session.
        assertFalse(isExpiredServerSession(error(401, "Licensing:Unauthorized")))
        assertEquals("用户名或密码错误，请重新输入。", loginErrorMessage(error(401)))
        assertEquals("账号已停用，无法登录，请联系客服。", loginErrorMessage(error(400, "Auth:AccountInactive")))
        assertEquals("该邮箱已注册，请直接登录或使用其他邮箱。", registrationErrorMessage(error(409, "Auth:EmailAlreadyRegistered")))
        assertEquals("验证码发送过于频繁，请稍后再试。", registrationErrorMessage(error(429)))
        assertEquals("验证码错误或已过期，请重新输入或重新获取验证码。", passwordResetErrorMessage(error(400, "Auth:InvalidPasswordResetCode")))
        assertEquals("服务端登录状态已失效，请重新登录。", heartbeatAuthorizationFailure(error(401, "UserRevoked")))
        assertEquals("播放时长已用完，兑换时长后即可继续播放。", heartbeatAuthorizationFailure(error(403, "LicenseExpired", "timed balance used")))
        // A 500 is not an authorization failure, so no message is produced.
        assertNull(heartbeatAuthorizationFailure(error(500)))
    }

    @Test
    fun `timed licences are used only with seconds left and no calendar expiry`() {
        assertTrue(shouldUseTimedLicense(LicenseSummary(timedRemainingSeconds = 60)))
        assertFalse(shouldUseTimedLicense(LicenseSummary(timedRemainingSeconds = 0)))
        // Seconds left are ignored once a calendar expiry is set, and zero seconds also rules the
        // timed licence out.
        assertFalse(shouldUseTimedLicense(LicenseSummary(expiresAt = "2099-01-01", timedRemainingSeconds = 60)))
    }
}
