/*
 * Tests NativePlayer against the stub server, the playback control bus, and the policy objects
 * that classify failures, choose toggle actions and place the overlay. Recorder turns native
 * callbacks into strings made of the session id, the kind and the value, and queues them, so each
 * test polls for the next event in order with a five-second timeout.
 */
package com.ralneria.android.playback

import com.ralneria.android.AppTest
import com.ralneria.android.RalneRiaState
import com.ralneria.android.discovery.FailureCategory
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PlaybackTest : AppTest() {
    private class Recorder : NativePlayer.Callback {
        val events = LinkedBlockingQueue<String>()
        val headers = LinkedBlockingQueue<String>()
        override fun onNativeState(sessionId: Long, state: String, detail: String?) { events += "$sessionId state $state" }
        override fun onNativeLog(sessionId: Long, level: String, message: String) = Unit
        override fun onNativeError(sessionId: Long, code: String, message: String) { events += "$sessionId error $code" }
    }

    /**
     * size zero bytes follow the fixed prefix, giving a finite stream body.
     */
    private fun flvBody(size: Int) = Buffer().write(byteArrayOf('F'.code.toByte(), 'L'.code.toByte(), 'V'.code.toByte(), 1, 5, 0, 0, 0, 9)).write(ByteArray(size))

    @Test
    fun `the native player plays an FLV stream and reports the stall at its end`() {
        server.on("GET", "/live/stream.flv") { MockResponse().setHeader("Content-Type", "video/x-flv").setBody(flvBody(64 * 1024)) }
        val recorder = Recorder()
        val player = NativePlayer(recorder)

        // 7L is the session id, and every reported event is prefixed with it.
        player.start(server.url("/live/stream.flv").toString(), mapOf("referer" to "https://live.example/"), 7L, 0, 0)

        assertEquals("7 state PLAYING", recorder.events.poll(5, TimeUnit.SECONDS))
        // The body is finite, so once it has been read the player reports STREAM_STALLED after
        // PLAYING.
        assertEquals("7 error STREAM_STALLED", recorder.events.poll(5, TimeUnit.SECONDS))
        // At least the 64 KiB of body must have been rendered.
        assertTrue(player.getDiagnostics().renderedBytes >= 64 * 1024)
        assertEquals("https://live.example/", server.requestsTo("/live/stream.flv").single().getHeader("referer"))
        player.close()
        // Closing the player resets its diagnostics to Empty.
        assertEquals(NativeDiagnostics.Empty, player.getDiagnostics())
    }

    @Test
    fun `the native player reports what keeps a stream from opening`() {
        server.on("GET", "/live/missing.flv") { MockResponse().setResponseCode(404) }
        server.on("GET", "/live/page.flv") { MockResponse().setBody("<html>") }
        val recorder = Recorder()
        NativePlayer(recorder).use { player ->
            player.start(server.url("/live/missing.flv").toString(), emptyMap(), 1L, 0, 0)
            // A 404 fails while the input is being opened.
            assertEquals("1 error INPUT_OPEN_FAILED", recorder.events.poll(5, TimeUnit.SECONDS))
            // The same player is reused, and each start gets a new session id so every error can
            // be matched to its attempt.
            player.start(server.url("/live/page.flv").toString(), emptyMap(), 2L, 0, 0)
            // An HTML body opens but cannot be read as a stream, which gives READ_FAILED.
            assertEquals("2 error READ_FAILED", recorder.events.poll(5, TimeUnit.SECONDS))
            player.start("https://cdn.example/live.flv", emptyMap(), 3L, 0, 0)
            // A host outside the stub server also fails at open.
            assertEquals("3 error INPUT_OPEN_FAILED", recorder.events.poll(5, TimeUnit.SECONDS))
        }
    }

    @Test
    fun `control bus commands reach the collector in order`() = runBlocking {
        val received = mutableListOf<PlaybackCommand>()
        val collector = launch(start = CoroutineStart.UNDISPATCHED) { PlaybackControlBus.commands.collect { received += it } }
        // The session player forwards its commands through PlaybackControlBus::send. According to
        // the expected list, play becomes TOGGLE and stop becomes STOP.
        val sessionPlayer = Media3SessionPlayer(PlaybackControlBus::send)

        PlaybackControlBus.send(PlaybackCommand.TOGGLE)
        sessionPlayer.play()
        sessionPlayer.stop()
        // Waits at most five seconds for all three commands before cancelling the collector.
        withTimeout(5_000) { while (received.size < 3) delay(10) }
        collector.cancel()

        assertEquals(listOf(PlaybackCommand.TOGGLE, PlaybackCommand.TOGGLE, PlaybackCommand.STOP), received)
    }

    @Test
    fun `playback policies decide recovery, toggling and the overlay`() {
        assertEquals(FailureCategory.NETWORK, PlaybackFailurePolicy.classify("STREAM_STALLED", ""))
        // HTTP 403 in the message makes an open failure AUTH_REQUIRED.
        assertEquals(FailureCategory.AUTH_REQUIRED, PlaybackFailurePolicy.classify("INPUT_OPEN_FAILED", "HTTP 403"))
        assertEquals(FailureCategory.UNSUPPORTED_CODEC, PlaybackFailurePolicy.classify("DECODE", "Unsupported codec"))
        // A refused connection counts as recoverable, but a 404 does not.
        assertTrue(PlaybackFailurePolicy.isRecoverableInputOpenFailure("INPUT_OPEN_FAILED", "Connection refused"))
        assertFalse(PlaybackFailurePolicy.isRecoverableInputOpenFailure("INPUT_OPEN_FAILED", "HTTP 404"))

        assertEquals(PlaybackToggleAction.PAUSE, PlaybackTogglePolicy.actionFor(RalneRiaState.Playing(1, null)))
        assertEquals(PlaybackToggleAction.RESUME, PlaybackTogglePolicy.actionFor(RalneRiaState.Paused))
        // An Error state maps to IGNORE, so a toggle has no effect.
        assertEquals(PlaybackToggleAction.IGNORE, PlaybackTogglePolicy.actionFor(RalneRiaState.Error("X", "y")))

        // In these cases the overlay is shown only when overlayPermissionGranted is true and the
        // app is not in the foreground.
        assertTrue(PlaybackOverlayVisibilityPolicy.shouldShow(true, true, ralneriaInForeground = false))
        assertFalse(PlaybackOverlayVisibilityPolicy.shouldShow(true, true, ralneriaInForeground = true))
        assertFalse(PlaybackOverlayVisibilityPolicy.shouldShow(true, overlayPermissionGranted = false, ralneriaInForeground = false))
        // A negative input is clamped to an offset of 0.
        assertEquals(0, PlaybackOverlayPositionPolicy.topOffset(-4))
    }
}
