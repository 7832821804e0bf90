/*
 * Exercises the My tab and its account, registration, device and settings pages under Robolectric
 * against TestServer routes. serveAccount routes sign-in and the account calls, taking the device
 * list as a parameter so a test can route it again. openMyTab and openAccount wait for a marker
 * text after each navigation. The last test maps LicenseSummary values to the entitlement view
 * directly.
 */
package com.ralneria.android

import com.ralneria.android.account.AppSettingsRepository
import com.ralneria.android.account.LocalThemeMode
import com.ralneria.android.promotion.LicenseSummary
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MyTabTest : AppTest() {
    private fun serveAccount(devices: String = """[{"id":"d1","deviceName":"Pixel 8"},{"id":"d2","deviceName":"平板"}]""") {
        server.on("POST", "/api/client/auth/login") {
            server.json("""{"accessToken":"a1","refreshToken":"r1","accessTokenExpiresAt":"x","refreshTokenExpiresAt":"y"}""")
        }
        server.on("GET", "/api/client/me") { server.json("""{"userName":"amy","email":"amy@example.com","isActive":true}""") }
        server.on("GET", "/api/client/license") { server.json("""{"status":"Active","isValid":true,"isPermanent":true,"boundDevices":2,"maxDevices":3}""") }
        server.on("GET", "/api/client/payment/products") { server.json("[]") }
        server.on("GET", "/api/client/devices") { server.json(devices) }
    }

    private fun openMyTab() {
        launchApp()
        waitUntil { Screen.has("我的") }
        Screen.click("我的")
        waitUntil { Screen.has("账号与权益") }
    }

    private fun openAccount() {
        openMyTab()
        Screen.click("账号与权益")
        // Sub-pages show a back control, so its appearance means the page opened.
        waitUntil { Screen.has("返回") }
    }

    @Test
    fun `the My tab lists the licence card and entries, and each entry opens its page and comes back`() {
        openMyTab()
        assertTrue(Screen.has("当前权益") && Screen.has("开通会员"))

        for (title in listOf("账号与权益", "会员套餐", "我的余额", "我的订单", "邀请好友", "设置", "关于与帮助")) {
            Screen.click(title)
            waitUntil { Screen.has("返回") }
            Screen.click("返回")
            // Returning is confirmed by the back control disappearing and the entry title showing
            // again.
            waitUntil { !Screen.has("返回") && Screen.has(title) }
        }
    }

    @Test
    fun `signing in shows the account, its licence and its devices`() {
        serveAccount()
        openAccount()

        Screen.type("用户名或邮箱", "amy")
        Screen.type("密码", "secret123")
        Screen.click("登录")
        waitUntil { Screen.has("amy@example.com") }

        assertTrue(Screen.has("Pixel 8") && Screen.has("平板"))
        assertTrue(Screen.has("已绑定设备 2/3"))
    }

    @Test
    fun `registering sends the code and counts down before a resend`() {
        // retryAfter comes as a JSON number, which the registration-code response keeps as text.
        server.on("POST", "/api/client/auth/register/code") { server.json("""{"retryAfter":60}""") }
        openAccount()

        Screen.click("注册账号")
        waitUntil { Screen.has("邮箱验证码") }
        Screen.type("用户名", "amy_1")
        Screen.type("邮箱", "amy@example.com")
        Screen.type("密码", "secret123")
        Screen.click("发送验证码")
        // Waits until the countdown has moved below 60, proving it ticks rather than only showing
        // its start.
        waitUntil(stepMs = 200) { Screen.has("秒后重发") && !Screen.has("60 秒后重发") }

        assertTrue(Screen.has("验证码已发送，请查收邮箱。"))
        // The resend button stays disabled during the countdown.
        assertFalse(Screen.isEnabled("秒后重发"))
        assertTrue(server.requestsTo("/api/client/auth/register/code").single().body.readUtf8().contains("amy@example.com"))
    }

    @Test
    fun `a device is unbound from the account page`() {
        serveAccount()
        signIn()
        server.on("POST", "/api/client/devices/d2/unbind") { server.json("") }
        openAccount()
        waitUntil { Screen.has("平板") }

        // Routes the device list again with only d1, so the reload after unbinding no longer lists
        // the second device.
        serveAccount(devices = """[{"id":"d1","deviceName":"Pixel 8"}]""")
        // The last 解绑 button belongs to the last device listed, 平板.
        Screen.click("解绑")
        waitUntil { Screen.has("设备已解绑。") }

        // Exactly one unbind request was sent, and it was for d2.
        assertEquals(1, server.requestsTo("/api/client/devices/d2/unbind").size)
        assertFalse(Screen.has("平板"))
    }

    @Test
    fun `settings change the theme and store background playback`() {
        openMyTab()
        Screen.click("设置")
        waitUntil { Screen.has("深色") }

        Screen.click("深色")
        waitUntil { Screen.has("主题设置已保存。") }
        // A fresh repository reads the stored settings, so this checks the saved value and not the
        // screen.
        assertEquals(LocalThemeMode.DARK, AppSettingsRepository(app).state.value.theme)

        Screen.click("后台播放")
        waitUntil { Screen.has("后台播放已关闭。") }
        assertFalse(AppSettingsRepository(app).isBackgroundPlaybackEnabled())
    }

    @Test
    fun `the licence card reads the status, the urgency and the devices`() {
        // An expiry three days from today counts as expiring soon, and 2 of 2 devices bound makes
        // the device list full.
        val expiring = LicenseSummary(status = "Active", isValid = true, expiresAt = java.time.LocalDate.now().plusDays(3).toString(), maxDevices = 2, boundDevices = 2)
            .toEntitlementView()
        assertEquals("生效中", expiring.statusDisplay)
        assertEquals(EntitlementUrgency.EXPIRING_SOON, expiring.calendarUrgency)
        assertEquals("有效期还剩 3 天，提前续费更安心", expiring.urgencyBannerText)
        assertTrue(expiring.devicesFull && expiring.needsRenewal)

        // 600 remaining seconds show as 10 minutes and count as expiring soon.
        val timed = LicenseSummary(status = "Timed", timedRemainingSeconds = 600).toEntitlementView()
        assertEquals(EntitlementUrgency.EXPIRING_SOON, timed.timedUrgency)
        assertEquals("10分钟", timed.timedLabel)

        // maxDevices left at 0 does not count as full, even with 9 devices bound.
        val unlimited = LicenseSummary(isPermanent = true, boundDevices = 9).toEntitlementView()
        assertFalse(unlimited.devicesFull)
        // A null summary maps to the not-opened status.
        assertEquals("未开通", null.toEntitlementView().statusDisplay)
    }
}
