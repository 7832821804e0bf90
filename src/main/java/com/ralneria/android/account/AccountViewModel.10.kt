package com.ralneria.android.account

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ralneria.android.promotion.PlaybackSession
import com.ralneria.android.promotion.PromotionApiClient
import com.ralneria.android.promotion.PromotionApiException
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private var heartbeatJob: Job? = null
    private var lastSuccessfulServerRefreshAt: Long = 0L
    internal val serverClient: PromotionApiClient
    val state: StateFlow<AppSettingsState>
    private val noticeFlow = MutableStateFlow<String?>(null)
    private val serverStateFlow: MutableStateFlow<ServerAccountState>
    private val playbackAuthorizationBusyFlow = MutableStateFlow(false)
    private val playbackNoticeFlow = MutableStateFlow<String?>(null)
    private val playbackSessionFlow = MutableStateFlow<PlaybackSession?>(null)
    private val playbackSessionIsActivityFlow = MutableStateFlow(false)

    fun authorizePlayback(onAuthorized: () -> Unit) {
        playbackNoticeFlow.value = null
        if (!serverStateFlow.value.isAuthenticated) {
            setPlaybackNotice("\u8bf7\u5148\u767b\u5f55\u670d\u52a1\u7aef\u8d26\u53f7\uff0c\u64ad\u653e\u9700\u8981\u6709\u6548\u7684\u670d\u52a1\u7aef\u6388\u6743\u3002")
            return
        }
        // Guards against a second tap launching a parallel authorization; the flag is cleared only
        // in the finally block, so every exit path releases it.
        if (playbackAuthorizationBusyFlow.value) {
            return
        }
        playbackAuthorizationBusyFlow.value = true
        viewModelScope.launch {
            try {
                // The license is fetched again rather than read from serverStateFlow, so
                // eligibility is judged on current server data and the stored state is updated
                // even when playback is refused.
                val refreshedLicense = serverClient.callWithRetry { serverClient.fetchLicense() }
                val state = serverStateFlow.value.copy(license = refreshedLicense)
                serverStateFlow.value = state
                val eligibilityMessage = playbackEligibilityMessage(state)
                if (eligibilityMessage != null) {
                    setPlaybackNotice(eligibilityMessage)
                    return@launch
                }
                // Uses call rather than callWithRetry, so a session start is attempted once and a
                // failure goes straight to the catch blocks.
                val session = serverClient.call { serverClient.startPlaybackSession(refreshedLicense) }
                // Any status other than "Active" (compared case-insensitively) leaves no session
                // stored and no heartbeat running.
                if (!session.status.equals("Active", ignoreCase = true)) {
                    setPlaybackNotice(playbackSessionStatusMessage(session.status))
                    return@launch
                }
                // The activity flag is set before the session is published so observers of
                // playbackSessionFlow never see a session paired with a stale flag.
                playbackSessionIsActivityFlow.value = isActivityDurationSession(refreshedLicense, session)
                playbackSessionFlow.value = session
                syncLicenseExpiresAt(session.licenseExpiresAt, session.billingMode)
                startHeartbeat()
                playbackNoticeFlow.value = null
                onAuthorized()
            } catch (e: PromotionApiException) {
                setPlaybackNotice(playbackAuthorizationErrorMessage(e))
            } catch (e: IOException) {
                setPlaybackNotice("\u65e0\u6cd5\u8fde\u63a5\u6388\u6743\u670d\u52a1\uff0c\u672a\u5f00\u59cb\u89e3\u6790\uff1b\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5\u3002")
            } catch (e: SerializationException) {
                setPlaybackNotice("\u64ad\u653e\u6388\u6743\u54cd\u5e94\u65e0\u6cd5\u8bc6\u522b\uff0c\u672a\u5f00\u59cb\u89e3\u6790\uff1b\u8bf7\u7a0d\u540e\u91cd\u8bd5\u3002")
            } finally {
                playbackAuthorizationBusyFlow.value = false
            }
        }
    }

    fun closePlaybackSession() {
        // The heartbeat is stopped first, even when no session exists, so it cannot keep running
        // after close.
        heartbeatJob?.cancel()
        heartbeatJob = null
        playbackSessionIsActivityFlow.value = false
        val session = playbackSessionFlow.value ?: return
        // Local state is cleared before the server call, so the UI treats the session as closed
        // whatever the server replies.
        playbackSessionFlow.value = null
        viewModelScope.launch {
            try {
                serverClient.call { serverClient.closePlaybackSession(session) }
            } catch (e: IOException) {
                // Closing the session on the server is best effort.
            } catch (e: SerializationException) {
                // Closing the session on the server is best effort.
            }
        }
    }

    fun clearNotice() {
        noticeFlow.value = null
    }

    private suspend fun loadServerData() {
        // Account, license, products and devices are fetched in parallel.
        val loadedState = coroutineScope {
            // If any of the four fetches fails, coroutineScope cancels the others and rethrows,
            // leaving serverStateFlow and the refresh timestamp untouched.
            val me = async { serverClient.callWithRetry { serverClient.fetchMe() } }
            val license = async { serverClient.callWithRetry { serverClient.fetchLicense() } }
            val products = async { serverClient.callWithRetry { serverClient.fetchProducts() } }
            val devices = async { serverClient.callWithRetry { serverClient.fetchDevices() } }
            ServerAccountState(me.await(), license.await(), products.await(), devices.await(), true)
        }
        // Recorded only after all four fetches succeed.
        lastSuccessfulServerRefreshAt = System.currentTimeMillis()
        serverStateFlow.value = loadedState
        checkActivityDurationReward()
    }
}
