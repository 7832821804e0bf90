/*
 * Checks RalneRiaViewModel's session handling directly, without UI. Every start or reconnect moves
 * activeSessionId on, and native callbacks carry the session they belong to. Errors either trigger
 * a bounded reconnect or end in RalneRiaState.Error with a code. errorCode reads that code, or
 * null when the state is not an error.
 */
package com.ralneria.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class RalneRiaViewModelTest : AppTest() {
    private val douyinLink = "https://live.douyin.com/123456"

    private fun RalneRiaViewModel.errorCode() = (state.value as? RalneRiaState.Error)?.code

    @Test
    fun `callbacks of an earlier session change nothing`() {
        val model = RalneRiaViewModel(app)
        model.start(douyinLink)
        val first = model.activeSessionId
        // The second start makes the session first + 1, so the late error and state below carry a
        // stale id and must change nothing.
        model.start(douyinLink)

        model.onNativeError(first, "STREAM_STALLED", "late")
        model.onNativeState(first, "PLAYING", null)
        waitUntil { true }

        assertEquals(RalneRiaState.Discovering(first + 1, douyinLink), model.state.value)
    }

    @Test
    fun `a stalled stream reconnects at most five times`() {
        val model = RalneRiaViewModel(app)
        model.start(douyinLink)

        // Each of five stalls must move to a new session in Discovering; the sixth stall, after
        // five reconnects, ends with RECONNECT_EXHAUSTED.
        repeat(5) { attempt ->
            val session = model.activeSessionId
            model.onNativeError(session, "STREAM_STALLED", "no data")
            waitUntil { model.activeSessionId != session }
            assertEquals("reconnect ${attempt + 1}", RalneRiaState.Discovering(model.activeSessionId, douyinLink), model.state.value)
        }
        model.onNativeError(model.activeSessionId, "STREAM_STALLED", "no data")
        waitUntil { model.state.value is RalneRiaState.Error }

        assertEquals("RECONNECT_EXHAUSTED", model.errorCode())
    }

    @Test
    fun `an input that fails to open is retried once when the connection failed, and not at all otherwise`() {
        val model = RalneRiaViewModel(app)
        model.start(douyinLink)

        val first = model.activeSessionId
        model.onNativeError(first, "INPUT_OPEN_FAILED", "Connection refused")
        // A refused connection is retried once: first Reconnecting with attempt 1 on the old
        // session, then Discovering on a new one; a second refusal exhausts the retry.
        waitUntil { model.state.value == RalneRiaState.Reconnecting(first, 1) }
        waitUntil { model.activeSessionId != first && model.state.value is RalneRiaState.Discovering }
        model.onNativeError(model.activeSessionId, "INPUT_OPEN_FAILED", "Connection refused")
        waitUntil { model.state.value is RalneRiaState.Error }
        assertEquals("INPUT_OPEN_RETRY_EXHAUSTED", model.errorCode())

        model.start(douyinLink)
        // An HTTP 404 is not a connection failure, so no retry happens and the native code and
        // message pass through unchanged.
        model.onNativeError(model.activeSessionId, "INPUT_OPEN_FAILED", "Server returned HTTP 404")
        waitUntil { model.state.value is RalneRiaState.Error }
        assertEquals(RalneRiaState.Error("INPUT_OPEN_FAILED", "Server returned HTTP 404"), model.state.value)
    }

    @Test
    fun `an unsupported input fails at once and resume without input asks for a link`() {
        val model = RalneRiaViewModel(app)

        // resume before any start has no stored input, hence NO_STREAM; text that is not a link is
        // rejected at once and is never stored as lastInput.
        model.resume()
        assertEquals("NO_STREAM", model.errorCode())
        model.start("随便一段文字")
        assertEquals("INVALID_INPUT", model.errorCode())
        assertTrue(model.lastInput.value.isEmpty())
    }
}
