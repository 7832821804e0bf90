/*
 * Checks that PlaybackNotificationService hands its notifications to Media3PlaybackService, and
 * that the service reflects playing, paused and stop. Intents recorded by the Robolectric
 * application shadow are replayed into a service controller as successive start commands.
 * notificationText reads the title and text of the single posted notification. The stop action
 * must emit STOP on PlaybackControlBus, and the service must stop itself.
 */
package com.ralneria.android.playback

import android.app.NotificationManager
import android.content.Intent
import com.ralneria.android.AppTest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MediaServiceTest : AppTest() {
    private fun notificationText(): String {
        // single() fails when no notification or more than one has been posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        return shadowOf(notification).contentTitle.toString() + " / " + shadowOf(notification).contentText
    }

    @Test
    fun `the notification service starts the media service, which shows playing, paused and stop`() = runBlocking {
        PlaybackNotificationService.start(app, "我的直播间")
        val started = shadowOf(app).nextStartedService
        assertEquals(Media3PlaybackService::class.java.name, started.component?.className)

        val controller = Robolectric.buildService(Media3PlaybackService::class.java, started).create().startCommand(0, 1)
        assertEquals("我的直播间 / 正在播放", notificationText())

        PlaybackNotificationService.showPaused(app)
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertEquals("我的直播间 / 已暂停", notificationText())

        val received = mutableListOf<PlaybackCommand>()
        // The collector starts undispatched, so it is already subscribed when the stop intent
        // arrives. The yield below lets the emission be delivered before the collector is
        // cancelled.
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { PlaybackControlBus.commands.collect { received += it } }
        val stop = Intent(app, Media3PlaybackService::class.java).setAction("com.ralneria.android.playback.MEDIA3_STOP")
        controller.withIntent(stop).startCommand(0, 3)
        kotlinx.coroutines.yield()
        collector.cancel()

        assertEquals(listOf(PlaybackCommand.STOP), received)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Clears the earlier started records and drains the stopped ones, so the stops collected
        // next come only from PlaybackNotificationService.stop. Both the media and overlay
        // services must appear in them.
        shadowOf(app).clearStartedServices()
        while (shadowOf(app).nextStoppedService != null) Unit
        PlaybackNotificationService.stop(app)
        val stopped = generateSequence { shadowOf(app).nextStoppedService?.component?.className }.toList()
        assertTrue(Media3PlaybackService::class.java.name in stopped && PlaybackOverlayService::class.java.name in stopped)
    }
}
