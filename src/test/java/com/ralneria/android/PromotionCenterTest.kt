/*
 * Drives the promotion centre end to end under Robolectric. serveCentre registers canned answers
 * for every endpoint the centre loads. openCentre signs in, launches the app and walks from the 我的
 * tab to 邀请好友. Each test registers the routes its own action posts to before opening, acts only
 * through Screen's visible text, and checks the outcome on screen, in the recorded server requests
 * or in the token store. The two mutable fields are read by the route lambdas at request time, so
 * changing them during a test changes what later loads return.
 */
package com.ralneria.android

import android.app.Activity
import android.content.ClipboardManager
import com.ralneria.android.promotion.SecureAuthTokenStore
import com.ralneria.android.promotion.isApprovedStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

class PromotionCenterTest : AppTest() {
    /**
     * Spliced into the commission JSON unquoted, so the default yields a JSON null and any other
     * value must carry its own quotes, as the withdrawal test's quoted Approved does.
     */
    private var realNameStatus = "null"
    /**
     * Read each time the referral route answers; false makes the commission tab read 佣金（未开通）, as
     * the partnership test expects. JUnit builds a new instance per test, so every test starts
     * from false.
     */
    private var commissionEnabled = false

    private fun serveCentre() {
        server.on("POST", "/api/client/auth/login") {
            server.json("""{"accessToken":"a1","refreshToken":"r1","accessTokenExpiresAt":"x","refreshTokenExpiresAt":"y"}""")
        }
        server.on("GET", "/api/client/referral") {
            server.json("""{"referralCode":"AMY1","referralLink":"https://ralneria.example/r/AMY1","commissionEnabled":$commissionEnabled}""")
        }
        // A balance of 300 lets the redemption test try both 150 and 200 against it.
        server.on("GET", "/api/client/rewards/points") { server.json("""{"balance":300,"pointsPerTimedHour":100,"timedHoursPerRedemptionUnit":1}""") }
        server.on("GET", "/api/client/rewards/commission") {
            // An available balance of 100.0 with a minimum of 10.0 leaves room for the withdrawal
            // test's amount of 50.
            server.json("""{"realNameStatus":$realNameStatus,"availableBalance":100.0,"minimumWithdrawalAmount":10.0}""")
        }
        server.on("GET", "/api/client/rewards/commission/tier-progress") { server.json("{}") }
        server.on("GET", "/api/client/rewards/withdrawals") { server.json("[]") }
        server.on("GET", "/api/client/rewards/tasks") {
            server.json("""{"tasks":[{"id":"t1","code":"first-share","title":"首次分享","status":"Pending","target":1,"rewardPoints":20}]}""")
        }
        server.on("GET", "/api/client/promotion/messages") {
            server.json("""{"items":[{"id":"m1","title":"欢迎加入","body":"邀请好友领时长","isRead":false}],"totalCount":1}""")
        }
    }

    /**
     * With signedIn false no sign-in happens, so the function returns right after opening the
     * centre and leaves the wait for the login form to the caller; signed in, it returns only once
     * the served referral code AMY1 shows.
     */
    private fun openCentre(signedIn: Boolean = true): ActivityController<MainActivity> {
        if (signedIn) signIn()
        serveCentre()
        val controller = launchApp()
        Screen.click("我的")
        waitUntil { Screen.has("邀请好友") }
        Screen.click("邀请好友")
        if (signedIn) waitUntil { Screen.has("我的邀请码 AMY1") }
        return controller
    }

    @Test
    fun `signed out shows the login form, and logging in shows the centre`() {
        openCentre(signedIn = false)
        waitUntil { Screen.has("登录推广中心") }

        // Logging in goes to the login route from serveCentre, and the access token a1 it returns
        // must end up in SecureAuthTokenStore.
        Screen.type("推广账号", "amy")
        Screen.type("推广密码", "secret123")
        Screen.click("登录")
        waitUntil { Screen.has("我的邀请码 AMY1") }

        assertEquals("a1", SecureAuthTokenStore.shared(app).read()?.accessToken)
    }

    @Test
    fun `the referral link copies, and a share records its start and completes the first-share task`() {
        // The share path posts one analytics event, and its body is checked at the end for
        // share_started.
        server.on("POST", "/api/client/analytics/anonymous") { server.json("""{"accepted":1}""") }
        server.on("POST", "/api/client/rewards/tasks/first-share/complete") {
            server.json("""{"code":"first-share","status":"Completed","rewardPoints":20}""")
        }
        val controller = openCentre()

        Screen.click("复制邀请链接")
        waitUntil { Screen.has("复制成功！快去分享给好友领积分吧") }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("https://ralneria.example/r/AMY1", clipboard!!.primaryClip!!.getItemAt(0).text.toString())

        Screen.click("分享给好友")
        waitUntil { server.requestsTo("/api/client/analytics/anonymous").isNotEmpty() }
        // The share sheet is started for a result; handing RESULT_OK back to the activity stands
        // for a finished share, which leads to the first-share completion whose 20 points the
        // message names.
        val share = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(share.intent, Activity.RESULT_OK, null)
        waitUntil { Screen.has("分享已完成，已领取 20 积分。") }
        // single() also fails if more than one analytics request was sent.
        assertTrue(server.requestsTo("/api/client/analytics/anonymous").single().body.readUtf8().contains("share_started"))
    }

    @Test
    fun `points are redeemed in whole units, and a wrong amount is refused before any request`() {
        server.on("POST", "/api/client/rewards/points/redemptions") {
            server.json("""{"points":200,"grantedSeconds":7200,"pointsBalance":100}""")
        }
        openCentre()

        Screen.click("兑换时长")
        waitUntil { Screen.has("兑换积分") }
        // 150 is within the 300 balance but not a multiple of 100, so the form refuses it locally
        // and no redemption request is made.
        Screen.type("兑换积分", "150")
        Screen.click("提交")
        waitUntil { Screen.has("请输入余额以内且为 100 的整数倍的积分。") }
        assertTrue(server.requestsTo("/api/client/rewards/points/redemptions").isEmpty())

        Screen.click("兑换时长")
        waitUntil { Screen.has("兑换积分") }
        Screen.type("兑换积分", "200")
        Screen.click("提交")
        // The served grantedSeconds of 7200 is 2 hours 0 minutes, and pointsBalance 100 is the
        // remainder shown.
        waitUntil { Screen.has("已兑换 200 积分，获得 2 小时 0 分钟，剩余 100 积分。") }
    }

    @Test
    fun `a withdrawal asks for real-name verification first, then goes through`() {
        commissionEnabled = true
        server.on("POST", "/api/client/rewards/real-name") {
            // The submission answers Pending but flips the status that later commission loads
            // return, so seeing Approved proves the centre reloaded its commission data after the
            // submit.
            realNameStatus = "\"Approved\""
            server.json("""{"status":"Pending"}""")
        }
        server.on("POST", "/api/client/rewards/withdrawals") { server.json("""{"id":"w1","amount":50.0,"status":"Pending"}""") }
        openCentre()
        Screen.click("佣金")
        waitUntil { Screen.has("申请提现") }

        Screen.click("申请提现")
        waitUntil { Screen.has("真实姓名") }
        Screen.type("真实姓名", "李小明")
        Screen.type("证件号码", "110101199001011234")
        Screen.click("提交")
        waitUntil { Screen.has("实名认证资料已提交，请等待审核。") }
        waitUntil { Screen.has("实名认证：Approved") }

        // Once real-name is approved, the same button opens the withdrawal form instead.
        Screen.click("申请提现")
        waitUntil { Screen.has("收款账号") }
        Screen.type("提现金额", "50")
        Screen.type("收款方式", "支付宝")
        Screen.type("收款账号", "amy@example.com")
        Screen.click("提交")
        waitUntil { Screen.has("提现申请已提交，可在提现记录中查看进度。") }
        // Filtering on POST skips the GET loads of the withdrawal list on the same path, and
        // single fails if a second POST was made.
        val body = server.requestsTo("/api/client/rewards/withdrawals").single { it.method == "POST" }.body.readUtf8()
        assertTrue(body.contains("\"payoutChannel\":\"支付宝\"") && body.contains("\"amount\":50.0"))
    }

    @Test
    fun `a partnership application is submitted from the commission tab`() {
        server.on("POST", "/api/client/partnership/applications") {
            server.json("""{"id":"p1","status":"PendingReview","resourceType":"公众号"}""")
        }
        openCentre()
        // commissionEnabled stays false here, so the tab carries the 未开通 suffix.
        Screen.click("佣金（未开通）")
        waitUntil { Screen.has("申请成为合作伙伴") }

        Screen.click("申请成为合作伙伴")
        waitUntil { Screen.has("资源类型") }
        Screen.type("资源类型", "公众号")
        Screen.type("联系人", "阿美")
        Screen.type("联系方式", "amy@example.com")
        Screen.click("提交")
        waitUntil { Screen.has("合作伙伴申请已提交，当前状态：审核中。") }
    }

    @Test
    fun `a message is marked read from the details`() {
        server.on("POST", "/api/client/promotion/messages/m1/read") { server.json("") }
        openCentre()

        Screen.click("消息")
        waitUntil { Screen.has("欢迎加入（未读）") }
        Screen.click("标记已读")
        waitUntil { Screen.has("消息已标记为已读。") }
        // Exactly one read request must be sent for the message.
        assertEquals(1, server.requestsTo("/api/client/promotion/messages/m1/read").size)
    }

    @Test
    fun `logging out of the centre signs out and shows the login form`() {
        server.on("POST", "/api/client/auth/logout") { server.json("") }
        openCentre()

        Screen.click("退出推广账号")
        waitUntil { Screen.has("登录推广中心") }

        // Logging out must clear the stored tokens, not only change the screen.
        assertNull(SecureAuthTokenStore.shared(app).read())
        assertFalse(Screen.has("我的邀请码 AMY1"))
    }

    @Test
    fun `real-name statuses read as approved or pending`() {
        // Approval accepts spellings other than Approved, such as verified and Passed; null and
        // Rejected are not approved.
        assertTrue(isApprovedStatus("verified") && isApprovedStatus("Passed"))
        assertFalse(isApprovedStatus(null) || isApprovedStatus("Rejected"))
        // isPendingStatus treats PendingReview as pending and Approved as not.
        assertTrue(isPendingStatus("PendingReview") && !isPendingStatus("Approved"))
    }
}
