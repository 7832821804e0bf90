/*
 * Tests PromotionViewModel against the mock server. readyModel registers the login, referral and
 * points handlers, logs in, and waits for the Ready state that every test here starts from. The
 * assertions read the state, notice and busy values, the shared token store and the recorded
 * requests.
 */
package com.ralneria.android.promotion

import com.ralneria.android.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PromotionViewModelTest : AppTest() {
    /**
     * Login returns tokens a1/r1. The referral and points endpoints both report a balance of 300,
     * with 100 points per timed hour and 1 hour per redemption unit.
     */
    private fun serveCentre() {
        server.on("POST", "/api/client/auth/login") {
            server.json("""{"accessToken":"a1","refreshToken":"r1","accessTokenExpiresAt":"x","refreshTokenExpiresAt":"y"}""")
        }
        server.on("GET", "/api/client/referral") { server.json("""{"referralCode":"AMY1","pointsBalance":300}""") }
        server.on("GET", "/api/client/rewards/points") {
            server.json("""{"balance":300,"pointsPerTimedHour":100,"timedHoursPerRedemptionUnit":1}""")
        }
    }

    private fun readyModel(): PromotionViewModel {
        serveCentre()
        val model = PromotionViewModel(app)
        model.login("amy", "secret-1")
        // Login completes asynchronously, so the test polls until the state becomes Ready.
        waitUntil { model.state.value is PromotionState.Ready }
        return model
    }

    @Test
    fun `login stores the tokens and loads the centre`() {
        val model = readyModel()

        val data = (model.state.value as PromotionState.Ready).data
        assertEquals("AMY1", data.referral.referralCode)
        assertEquals(300, data.points.balance)
        assertEquals("a1", SecureAuthTokenStore.shared(app).read()?.accessToken)
        assertEquals("Bearer a1", server.requestsTo("/api/client/referral").single().getHeader("Authorization"))
        // The username is sent under the key "identifier".
        assertTrue(server.requestsTo("/api/client/auth/login").single().body.readUtf8().contains("\"identifier\":\"amy\""))
    }

    @Test
    fun `a redemption that is not a whole unit is refused before any request`() {
        val model = readyModel()

        // 150 is within the balance of 300 but is not a multiple of 100, so it is refused locally,
        // and the empty request list shows nothing was sent.
        model.redeemPoints(150)

        assertEquals("请输入余额以内且为 100 的整数倍的积分。", model.notice.value)
        assertTrue(server.requestsTo("/api/client/rewards/points/redemptions").isEmpty())
    }

    @Test
    fun `logout ends the server session and signs out`() {
        val model = readyModel()
        // The logout handler is registered only after login and returns an empty body.
        server.on("POST", "/api/client/auth/logout") { server.json("") }

        model.logout()
        // Waiting for busy to clear as well as SignedOut ensures the logout request and token
        // removal have finished.
        waitUntil { model.state.value == PromotionState.SignedOut && !model.busy.value }

        // The logout request must carry the refresh token r1 from login.
        assertTrue(server.requestsTo("/api/client/auth/logout").single().body.readUtf8().contains("r1"))
        assertNull(SecureAuthTokenStore.shared(app).read())
        assertEquals("已退出登录。", model.notice.value)
    }
}
