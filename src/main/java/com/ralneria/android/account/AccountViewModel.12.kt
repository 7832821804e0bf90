package com.ralneria.android.account

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.HeartbeatResponse
import com.ralneria.android.promotion.PlaybackSession
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class AccountViewModel(
    application: Application,
    private val serverClient: PromotionApiClient = PromotionApiClient()
) : AndroidViewModel(application) {

    private val noticeFlow = MutableStateFlow("")
    private val playbackSessionState = MutableStateFlow<PlaybackSession?>(null)
    private val playbackSessionIsActivityState = MutableStateFlow(false)
    /**
     * Holds at most one pending loss event with no replay; if no collector is ready, a newer event
     * replaces the older one, so tryEmit never suspends and never fails.
     */
    private val playbackAuthorizationLostEvents = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    private var heartbeatJob: Job? = null
    private var paymentPollingJob: Job? = null

    // Keeps the playback authorization alive every 30 s; stops once the session
    // is gone or the server no longer authorizes it.
    private fun startHeartbeat() {
        // Cancels any earlier loop first, so only one heartbeat runs per view model.
        heartbeatJob?.cancel()
        heartbeatJob = viewModelScope.launch {
            var consecutiveFailures = 0
            while (true) {
                // The delay comes before the first call, so the first heartbeat is sent 30 s after
                // start, not at once.
                delay(30_000L)
                // Ends the loop without a call if the session was cleared meanwhile.
                val session = playbackSessionState.value ?: return@launch
                try {
                    val response: HeartbeatResponse = serverClient.callWithRetry(2) {
                        heartbeatResponse(session)
                    }
                    // Any successful response resets the failure count, even one that ends the
                    // session.
                    consecutiveFailures = 0
                    // Any status other than "Active" (case ignored) ends authorization; the notice
                    // is set before the event is emitted and the session is cleared.
                    if (!response.status.equals("Active", ignoreCase = true)) {
                        setPlaybackNotice(playbackAuthorizationStatusMessage(response.status))
                        playbackAuthorizationLostEvents.tryEmit(Unit)
                        playbackSessionState.value = null
                        playbackSessionIsActivityState.value = false
                        return@launch
                    }
                    // Only the expiry and remaining-time fields are refreshed; the rest of the
                    // session is kept as sent.
                    playbackSessionState.value = session.copy(
                        sessionExpiresAt = response.sessionExpiresAt,
                        licenseExpiresAt = response.licenseExpiresAt,
                        timedRemainingSeconds = response.timedRemainingSeconds
                    )
                    syncLicenseExpiresAt(response.licenseExpiresAt, session.billingMode)
                    syncTimedRemainingSeconds(response.timedRemainingSeconds)
                } catch (e: PromotionApiException) {
                    // A non-null message means the server refused the session, so the loop stops;
                    // a null one is treated as a transient failure and retried on the next tick.
                    val stopMessage = heartbeatAuthorizationFailure(e)
                    if (stopMessage != null) {
                        Log.w(
                            "AccountViewModel",
                            "播放授权心跳被服务端拒绝（${e.errorCode ?: e.statusCode}）"
                        )
                        // An expired server session clears the stored session and writes the
                        // notice to noticeFlow directly instead of through setPlaybackNotice.
                        if (isExpiredServerSession(e)) {
                            clearExpiredSession()
                            noticeFlow.value = stopMessage
                        } else {
                            setPlaybackNotice(stopMessage)
                        }
                        playbackAuthorizationLostEvents.tryEmit(Unit)
                        playbackSessionState.value = null
                        playbackSessionIsActivityState.value = false
                        return@launch
                    }
                    consecutiveFailures += 1
                    Log.w(
                        "AccountViewModel",
                        "播放授权心跳失败（连续 $consecutiveFailures 次）",
                        e
                    )
                    // Warns from the second consecutive failure on, but keeps the loop running.
                    if (consecutiveFailures >= 2) {
                        setPlaybackNotice("播放授权心跳失败，服务端可能会结束本次会话。")
                    }
                } catch (e: IOException) {
                    consecutiveFailures += 1
                    Log.w(
                        "AccountViewModel",
                        "播放授权心跳失败（连续 $consecutiveFailures 次）",
                        e
                    )
                    if (consecutiveFailures >= 2) {
                        setPlaybackNotice("播放授权心跳失败，服务端可能会结束本次会话。")
                    }
                } catch (e: SerializationException) {
                    Log.w("AccountViewModel", "播放授权心跳响应无法识别", e)
                    setPlaybackNotice("播放授权心跳响应无法识别。")
                }
            }
        }
    }

    override fun onCleared() {
        heartbeatJob?.cancel()
        paymentPollingJob?.cancel()
        super.onCleared()
    }

    private companion object
}
