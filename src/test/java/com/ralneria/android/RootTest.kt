/*
 * Exercises the root screen and playback gating through MainActivity. serveAccount signs in and
 * registers account, licence and playback-session routes, with the licence either valid or
 * expired. startApp waits for the Discover tab, and startLink types a link and presses start once
 * the account is authenticated. Checks then read the activity's own view models through
 * ViewModelProvider and count playback-session requests to see when authorization was asked for.
 */
package com.ralneria.android

import androidx.lifecycle.ViewModelProvider
import com.ralneria.android.account.AccountViewModel
import com.ralneria.android.playback.PlaybackCommand
import com.ralneria.android.playback.PlaybackControlBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.android.controller.ActivityController

class RootTest : AppTest() {
    private val douyinLink = "https://live.douyin.com/123456"

    private fun serveAccount(licenceValid: Boolean) {
        signIn()
        server.on("GET", "/api/client/me") { server.json("""{"userName":"amy","isActive":true}""") }
        server.on("GET", "/api/client/license") {
            // The expired variant reports isValid false with a past expiresAt, which the
            // eligibility rules turn into the renewal message the refusal test waits for.
            server.json(if (licenceValid) """{"status":"Active","isValid":true,"isPermanent":true}""" else """{"status":"Expired","isValid":false,"expiresAt":"2020-01-01T00:00:00Z"}""")
        }
        server.on("GET", "/api/client/payment/products") { server.json("[]") }
        server.on("GET", "/api/client/devices") { server.json("[]") }
        // Each call to this route counts as one authorization of playback in the tests below.
        server.on("POST", "/api/client/playback/session") {
            server.json("""{"sessionToken":"s1","sessionExpiresAt":"2099-01-01T00:00:00Z","status":"Active"}""")
        }
    }

    private fun startApp(): ActivityController<MainActivity> {
        val controller = launchApp()
        waitUntil { Screen.has("解析直播链接") }
        return controller
    }

    private fun ActivityController<MainActivity>.models(): Pair<RalneRiaViewModel, AccountViewModel> {
        // A provider on the same activity returns the instances the activity already holds, so the
        // states read here are the ones the screen drives.
        val provider = ViewModelProvider(get())
        return provider[RalneRiaViewModel::class.java] to provider[AccountViewModel::class.java]
    }

    private fun startLink(controller: ActivityController<MainActivity>, link: String) {
        // Waits for an authenticated account first and then for the button to be enabled, so the
        // click lands on a live button rather than a disabled one.
        waitUntil { controller.models().second.serverState.value.isAuthenticated }
        Screen.type("直播链接", link)
        waitUntil { Screen.isEnabled("开始播放") }
        Screen.click("开始播放")
    }

    @Test
    fun `the start shows the root on the Discover tab`() {
        startApp()

        assertTrue(Screen.has("发现") && Screen.has("播放") && Screen.has("我的"))
        assertTrue(Screen.has("开始播放"))
    }

    @Test
    fun `a link started without a valid licence is refused with its message`() {
        serveAccount(licenceValid = false)
        val controller = startApp()

        startLink(controller, douyinLink)
        waitUntil { Screen.has("有效期已至，请续费或选择其他有效套餐后再播放。") }

        // The refusal comes before the view model starts anything, so its state stays Idle and no
        // session is requested.
        assertEquals(RalneRiaState.Idle, controller.models().first.state.value)
        assertTrue(server.requestsTo("/api/client/playback/session").isEmpty())
    }

    @Test
    fun `an authorized link that does not parse shows the parser's error`() {
        serveAccount(licenceValid = true)
        val controller = startApp()

        startLink(controller, "https://example.com/live/1")
        waitUntil { Screen.has("未找到受支持的直播页或合法 FLV 地址") }

        // The licence is valid, so the link reaches the parser, and an unsupported host ends in
        // INVALID_INPUT.
        assertEquals("INVALID_INPUT", (controller.models().first.state.value as RalneRiaState.Error).code)
    }

    @Test
    fun `the player tab pauses, resumes through authorization and stops`() {
        serveAccount(licenceValid = true)
        val controller = startApp()
        val model = controller.models().first

        startLink(controller, douyinLink)
        waitUntil { Screen.has("暂停") && model.state.value is RalneRiaState.Discovering }
        Screen.click("暂停")
        waitUntil { model.state.value == RalneRiaState.Paused }
        Screen.click("继续")
        waitUntil { model.state.value is RalneRiaState.Discovering }
        Screen.click("停止")
        waitUntil { model.state.value == RalneRiaState.Idle }

        // Two session requests are expected, one for the first start and one for the resume,
        // because resuming goes through authorization again.
        assertEquals(2, server.requestsTo("/api/client/playback/session").size)
    }

    @Test
    fun `a toggle from the notification pauses a running session and resumes it`() {
        serveAccount(licenceValid = true)
        val controller = startApp()
        val model = controller.models().first
        startLink(controller, douyinLink)
        waitUntil { model.state.value is RalneRiaState.Discovering }

        // Commands sent on PlaybackControlBus reach the view model without any UI, the way a
        // notification action would; TOGGLE flips between paused and running.
        PlaybackControlBus.send(PlaybackCommand.TOGGLE)
        waitUntil { model.state.value == RalneRiaState.Paused }
        PlaybackControlBus.send(PlaybackCommand.TOGGLE)
        waitUntil { model.state.value is RalneRiaState.Discovering }
        PlaybackControlBus.send(PlaybackCommand.STOP)
        waitUntil { model.state.value == RalneRiaState.Idle }
    }

    @Test
    fun `leaving the app stops playback unless background playback is on`() {
        serveAccount(licenceValid = true)
        val controller = startApp()
        val (model, account) = controller.models()
        startLink(controller, douyinLink)
        waitUntil { model.state.value is RalneRiaState.Discovering }

        // Until background playback is turned off below, stopping the activity leaves the session
        // running in Discovering.
        controller.pause().stop()
        waitUntil { true }
        assertTrue(model.state.value is RalneRiaState.Discovering)

        // The activity is brought back to the foreground before the setting changes, so the next
        // stop is a fresh leave with background playback off, which must end in Idle.
        controller.restart().resume()
        account.setBackgroundPlaybackEnabled(false)
        controller.pause().stop()
        waitUntil { model.state.value == RalneRiaState.Idle }
    }
}
