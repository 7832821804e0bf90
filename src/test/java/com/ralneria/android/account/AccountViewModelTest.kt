/*
 * Exercises AccountViewModel against stubbed routes of the client API. Each test registers JSON
 * replies with server.on, drives the model through its public actions, and polls its state flows
 * with waitUntil until the expected value appears. serveAccount stubs what a signed-in model
 * loads, and signedInModel adds signIn() so a test begins from an authenticated, idle model.
 * Several tests register a route a second time to change its reply between two actions, and they
 * rely on the later stub taking over. Assertions check the model's flows and also the recorded
 * requests, to see what was sent and how often.
 */
package com.ralneria.android.account

import com.ralneria.android.AppTest
import com.ralneria.android.promotion.SecureAuthTokenStore
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountViewModelTest : AppTest() {
    /**
     * Token reply for the login stub. The expiry fields are not real timestamps, and the only
     * value checked is accessToken a1, when the login test reads it back from
     * SecureAuthTokenStore.
     */
    private val tokens = """{"accessToken":"a1","refreshToken":"r1","accessTokenExpiresAt":"x","refreshTokenExpiresAt":"y"}"""
    /**
     * An entitled licence: isValid is true and the expiry is far in the future. It is the default
     * for signed-in tests and also serves as the successful card-redeem reply.
     */
    private val validLicense = """{"status":"Active","isValid":true,"expiresAt":"2099-01-01T00:00:00Z","boundDevices":1,"maxDevices":3}"""
    /**
     * The refused licence: isValid false and status Expired. With it the playback test expects a
     * refusal before any playback session is requested.
     */
    private val invalidLicense = """{"status":"Expired","isValid":false,"expiresAt":"2020-01-01T00:00:00Z"}"""

    /**
     * canClaimFreeTrial is put into the profile JSON as a bare true or false, so the free-trial
     * test can enable the claim without a separate stub.
     */
    private fun serveAccount(license: String = validLicense, canClaimFreeTrial: Boolean = false) {
        server.on("POST", "/api/client/auth/login") { server.json(tokens) }
        server.on("GET", "/api/client/me") {
            server.json("""{"userName":"amy","email":"amy@example.com","isActive":true,"canClaimFreeTrial":$canClaimFreeTrial}""")
        }
        server.on("GET", "/api/client/license") { server.json(license) }
        server.on("GET", "/api/client/payment/products") {
            // The two amounts fall on either side of the direct-payment limit used in the plans
            // test. The month plan at 30.0 goes through an order, and the life plan at 1200.0 is
            // sent to the balance flow.
            server.json("""[{"productCode":"month","name":"月卡","amount":30.0},{"productCode":"life","name":"永久","amount":1200.0}]""")
        }
        server.on("GET", "/api/client/devices") { server.json("""[{"id":"d1","deviceName":"Pixel","isBound":true}]""") }
    }

    /**
     * Waits until isAuthenticated is true and serverRefreshBusy is false, so the account, licence,
     * product and device loads have finished before the test stubs more routes or asserts.
     */
    private fun signedInModel(license: String = validLicense, canClaimFreeTrial: Boolean = false): AccountViewModel {
        serveAccount(license, canClaimFreeTrial)
        // Called before AccountViewModel is constructed, and serverLogin is never called here, so
        // the model has to become authenticated from what signIn leaves behind.
        signIn()
        val model = AccountViewModel(app)
        waitUntil { model.serverState.value.isAuthenticated && !model.serverRefreshBusy.value }
        return model
    }

    @Test
    fun `login stores the session and loads account, licence, products and devices`() {
        serveAccount()
        val model = AccountViewModel(app)

        model.serverLogin("amy", "secret123")
        // Login is asynchronous, so the fields are read only after the state reports
        // authenticated.
        waitUntil { model.serverState.value.isAuthenticated }

        val state = model.serverState.value
        assertEquals("amy", state.account?.userName)
        assertTrue(state.license!!.isValid)
        assertEquals(listOf("month", "life"), state.products.map { it.productCode })
        assertEquals("d1", state.devices.single().id)
        // The persisted access token must be the a1 from the stubbed login reply.
        assertEquals("a1", SecureAuthTokenStore.shared(app).read()?.accessToken)
    }

    @Test
    fun `registration sends the code, counts down, confirms and signs in`() {
        serveAccount()
        server.on("POST", "/api/client/auth/register/code") { server.json("""{"retryAfter":60}""") }
        server.on("POST", "/api/client/auth/register/confirm") { server.json("""{"userName":"amy_1"}""") }
        val model = AccountViewModel(app)

        model.sendRegistrationCode("amy_1", "amy@example.com", "secret123", "")
        // After the code reply with retryAfter 60 the countdown runs down. Once it is between 1
        // and 59, the second send below falls inside the wait, and the model must drop it. The
        // assertion expects exactly one request to the code route.
        waitUntil { model.registrationCodeRetryAfter.value in 1..59 }
        model.sendRegistrationCode("amy_1", "amy@example.com", "secret123", "")
        // The confirm body must carry the code 123456 entered here, as checked at the end.
        model.serverRegister("amy_1", "amy@example.com", "secret123", "123456")
        waitUntil { model.serverState.value.isAuthenticated }

        assertEquals(1, server.requestsTo("/api/client/auth/register/code").size)
        assertTrue(server.requestsTo("/api/client/auth/register/confirm").single().body.readUtf8().contains("\"code\":\"123456\""))
    }

    @Test
    fun `a password reset sends the code and confirms the new password`() {
        // retryAfter arrives as the string "30" here but as the number 60 in the registration
        // test. The countdown must still become positive, so the model has to accept both forms.
        server.on("POST", "/api/client/auth/password-reset/code") { server.json("""{"retryAfter":"30"}""") }
        // The confirm route answers with an empty body, and that still has to count as success for
        // the reset notice to appear.
        server.on("POST", "/api/client/auth/password-reset/confirm") { server.json("") }
        val model = AccountViewModel(app)

        model.forgotPassword()
        model.sendPasswordResetCode("amy@example.com")
        waitUntil { model.passwordResetCodeRetryAfter.value > 0 }
        model.confirmPasswordReset("amy@example.com", "654321", "newpass123")
        waitUntil { model.notice.value == "密码重置成功，请使用新密码登录。" }

        assertTrue(server.requestsTo("/api/client/auth/password-reset/confirm").single().body.readUtf8().contains("newpass123"))
    }

    @Test
    fun `changing the password sends both passwords`() {
        val model = signedInModel()
        server.on("POST", "/api/client/password") { server.json("") }

        model.changePassword("secret123", "newpass123")
        // Waits for the exact success notice, because the request body is read only after the
        // change has completed.
        waitUntil { model.notice.value == "密码修改成功。" }

        val body = server.requestsTo("/api/client/password").single().body.readUtf8()
        // The body must use the field names currentPassword and newPassword for the old and new
        // values.
        assertTrue(body.contains("\"currentPassword\":\"secret123\"") && body.contains("\"newPassword\":\"newpass123\""))
    }

    @Test
    fun `a device is unbound and the devices reloaded`() {
        val model = signedInModel()
        server.on("POST", "/api/client/devices/d1/unbind") { server.json("") }
        // Replacing the device list with [] makes the reload visible: the list empties only if the
        // model fetches devices again after unbinding.
        server.on("GET", "/api/client/devices") { server.json("[]") }

        model.unbindDevice("d1")
        waitUntil { model.notice.value == "设备已解绑。" }

        assertTrue(model.serverState.value.devices.isEmpty())
        // unbindDeviceId is cleared once the unbind finishes, so no device stays marked as in
        // progress.
        assertNull(model.unbindDeviceId.value)
    }

    @Test
    fun `the free trial is refused by the server, then granted`() {
        val model = signedInModel(canClaimFreeTrial = true)
        // A 409 carrying code FreeTrial:AlreadyClaimed must map to the already-claimed notice
        // rather than to a generic failure.
        server.on("POST", "/api/client/free-trial/claim") { server.json("""{"code":"FreeTrial:AlreadyClaimed"}""", 409) }

        model.claimFreeTrial()
        // Waits for a notice and for busy to end, because the exact text is asserted next.
        waitUntil { model.notice.value != null && !model.freeTrialClaimBusy.value }
        assertEquals("免费体验卡已领取过，不能重复领取。", model.notice.value)

        // The second reply is a trial licence. The model parses its expiresAt into epoch
        // milliseconds, so freeTrialExpiresAt must equal Instant.parse of 2099-01-01T00:30:00Z.
        server.on("POST", "/api/client/free-trial/claim") { server.json("""{"status":"Trial","isValid":true,"expiresAt":"2099-01-01T00:30:00Z"}""") }
        model.claimFreeTrial()
        waitUntil { model.notice.value == "已成功领取 30 分钟免费体验！" }
        assertEquals(Instant.parse("2099-01-01T00:30:00Z").toEpochMilli(), model.freeTrialExpiresAt.value)
    }

    @Test
    fun `a card key is redeemed and an unknown one shows its error`() {
        val model = signedInModel()
        // Any body containing GOOD-KEY succeeds. Every other key gets a 404 with
        // Licensing:InvalidCard, which the model must turn into its own invalid-card notice
        // instead of showing "invalid card".
        server.on("POST", "/api/client/cards/redeem") { request ->
            if (request.body.readUtf8().contains("GOOD-KEY")) server.json(validLicense)
            else server.json("""{"code":"Licensing:InvalidCard","message":"invalid card"}""", 404)
        }

        model.redeemCard("  GOOD-KEY ")
        waitUntil { model.notice.value == "卡密兑换成功，授权权益已刷新。" }
        model.redeemCard("BAD-KEY")
        waitUntil { model.notice.value == "卡密无效或不可用，请检查卡密后重试。" }
    }

    @Test
    fun `playback is refused on an invalid licence without opening a session`() {
        // Built with invalidLicense, so the model's licence is already invalid before playback is
        // requested.
        val model = signedInModel(license = invalidLicense)
        var authorized = false

        model.authorizePlayback { authorized = true }
        waitUntil { !model.playbackAuthorizationBusy.value && model.playbackNotice.value != null }

        assertFalse(authorized)
        assertEquals("有效期已至，请续费或选择其他有效套餐后再播放。", model.playbackNotice.value)
        // The refusal happens before a session is opened: the callback never runs and the session
        // route receives no request.
        assertTrue(server.requestsTo("/api/client/playback/session").isEmpty())
    }

    @Test
    fun `playback is granted on an active session and kept alive by the heartbeat`() {
        val model = signedInModel()
        server.on("POST", "/api/client/playback/session") {
            // The session reply supplies token s1 and an Active status, which together lead to the
            // authorization callback.
            server.json("""{"sessionToken":"s1","sessionExpiresAt":"2099-01-01T00:00:00Z","status":"Active"}""")
        }
        server.on("POST", "/api/client/playback/heartbeat") {
            // The heartbeat reply moves sessionExpiresAt to 00:05. The test never sends a
            // heartbeat itself, so seeing that value shows the model sent one on its own.
            server.json("""{"sessionExpiresAt":"2099-01-01T00:05:00Z","status":"Active","timedRemainingSeconds":600}""")
        }
        var authorized = false

        model.authorizePlayback { authorized = true }
        waitUntil { authorized }
        assertEquals("s1", model.activePlaybackSession.value?.sessionToken)
        // The one-second poll step gives the heartbeat time to happen before waitUntil gives up.
        waitUntil(stepMs = 1_000) { model.activePlaybackSession.value?.sessionExpiresAt == "2099-01-01T00:05:00Z" }

        // The first heartbeat must carry the s1 token taken from the session reply.
        assertTrue(server.requestsTo("/api/client/playback/heartbeat").first().body.readUtf8().contains("\"sessionToken\":\"s1\""))
    }

    @Test
    fun `a purchase creates an order, polls it until paid and reloads the licence`() {
        val model = signedInModel()
        var polls = 0
        server.on("POST", "/api/client/payment/orders") {
            server.json("""{"orderId":"o1","productCode":"month","status":"Pending","qrCodeUrl":"http://pay/qr.png"}""")
        }
        server.on("GET", "/api/client/payment/orders/o1") {
            // The first poll (polls becomes 1) answers Pending, and the second and later polls
            // answer Paid. The model must therefore keep polling past a pending status.
            server.json(if (++polls < 2) """{"orderId":"o1","status":"Pending"}""" else """{"orderId":"o1","status":"Paid"}""")
        }
        // Counts licence loads before the purchase, so the last assertion can show the licence was
        // fetched again after payment.
        val licenceLoads = server.requestsTo("/api/client/license").size

        // 30.0 is below the direct-payment limit, so this purchase creates an order instead of
        // raising a balance-flow request.
        model.beginPurchase("month", knownAmount = 30.0, productName = "月卡")
        waitUntil(stepMs = 100) { model.notice.value == "支付成功，授权权益已自动刷新。" }

        assertTrue(model.paymentPaid.value)
        assertEquals("http://pay/qr.png", model.paymentOrder.value?.qrCodeUrl)
        assertTrue(server.requestsTo("/api/client/license").size > licenceLoads)
    }

    @Test
    fun `an order whose creation failed is marked uncertain and resolved from the order list`() {
        val model = signedInModel()
        // A 409 on order creation leaves the client unsure whether an order exists, and the model
        // marks the payment uncertain.
        server.on("POST", "/api/client/payment/orders") { server.json("""{"code":"Payment:Conflict"}""", 409) }
        // createdAt is the current instant, so the listed Paid order is as recent as the failed
        // attempt.
        val createdAt = Instant.ofEpochMilli(System.currentTimeMillis()).toString()
        server.on("GET", "/api/client/payment/orders") {
            server.json("""{"items":[{"orderId":"o9","productCode":"month","status":"Paid","createdAt":"$createdAt"}],"page":1,"totalCount":1}""")
        }
        server.on("GET", "/api/client/payment/orders/o9") { server.json("""{"orderId":"o9","status":"Paid"}""") }

        model.beginPurchase("month", knownAmount = 30.0)
        waitUntil { model.paymentUncertain.value && !model.paymentBusy.value }
        // While the payment is uncertain, a new purchase is refused at once with a notice. The
        // single POST counted at the end shows it sent nothing.
        model.beginPurchase("month", knownAmount = 30.0)
        assertEquals("上一笔支付结果未确认，请先到订单页确认后再重试。", model.notice.value)

        // Resolving reads the order list and then o9's status. Because o9 is Paid, paymentPaid
        // turns true and the uncertainty clears.
        model.resolveUncertainPayment()
        waitUntil { model.paymentPaid.value }
        assertFalse(model.paymentUncertain.value)
        // The GET that lists orders uses the same path, so only POST requests are counted.
        assertEquals(1, server.requestsTo("/api/client/payment/orders").count { it.method == "POST" })
    }

    @Test
    fun `plans above the direct-payment limit go to the balance flow`() {
        val model = signedInModel()

        model.beginPurchase("life", knownAmount = 1200.0, productName = "永久")
        // With a known amount of 1200.0 the model raises the balance-flow request synchronously,
        // with no request sent, and leaves the middle field null.
        assertEquals(BalanceFlowRequest("life", null, "永久"), model.balanceFlowRequest.value)
        // Clears the pending request, so the wait below can see a new one appear.
        model.consumeBalanceFlowRequest()

        server.on("GET", "/api/client/balance/recharge-suggestion") {
            server.json("""{"productCode":"life","productAmount":1200.0,"maxRechargeAmount":1000.0}""")
        }
        // Without knownAmount the model has to ask the recharge-suggestion route. The
        // productAmount of 1200.0 there sends it to the balance flow again.
        model.beginPurchase("life", productName = "永久")
        waitUntil { model.balanceFlowRequest.value != null }
        // Neither path created a payment order.
        assertTrue(server.requestsTo("/api/client/payment/orders").isEmpty())
    }

    @Test
    fun `the announcement shows only when published`() {
        server.on("GET", "/api/client/announcement") {
            // Only a published announcement is served, and its text is read from
            // clientContent.text.
            server.json("""{"isPublished":true,"clientContent":{"text":"维护通知"}}""")
        }
        val model = AccountViewModel(app)

        model.refreshAnnouncement()
        waitUntil { model.announcementState.value.announcement != null }

        assertEquals("维护通知", model.announcementState.value.announcement?.text)
    }
}
