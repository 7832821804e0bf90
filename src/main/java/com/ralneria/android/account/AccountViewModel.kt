package com.ralneria.android.account

import android.app.Application
import android.content.Context
import android.provider.Settings
import androidx.lifecycle.AndroidViewModel
import com.ralneria.android.promotion.PaymentOrder
import com.ralneria.android.promotion.PlaybackSession
import com.ralneria.android.promotion.PromotionApiClient
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

class AccountViewModel(application: Application) : AndroidViewModel(application) {
    private var passwordResetCodeCountdownJob: Job? = null

    private var registrationCodeCountdownJob: Job? = null

    private val settingsRepository = AppSettingsRepository(application.applicationContext)
    private val serverClient = PromotionApiClient(application.applicationContext)
    private val paymentSafetyPreferences =
        application.getSharedPreferences("payment_safety", Context.MODE_PRIVATE)
    // A stored token marks the account as logged in and loading until the
    // first server refresh.
    private val hasStoredSession = serverClient.tokenStore().read() != null

    val state: StateFlow<AppSettingsState> = settingsRepository.state

    private val noticeFlow = MutableStateFlow<String?>(null)
    val notice: StateFlow<String?> = noticeFlow.asStateFlow()

    // One-shot value: cleared as soon as the UI consumes it.
    private val authNoticeActionFlow =
        MutableStateFlow<AuthNoticeAction?>(null)
    val authNoticeAction: StateFlow<AuthNoticeAction?> =
        authNoticeActionFlow.asStateFlow()

    /**
     * Starts as loading when a token is stored so the UI shows a pending logged-in account rather
     * than a logged-out one before refreshServer finishes.
     */
    private val serverStateFlow =
        MutableStateFlow(
            ServerAccountState(
                loggedIn = hasStoredSession,
                loading = hasStoredSession
            )
        )
    val serverState: StateFlow<ServerAccountState> = serverStateFlow.asStateFlow()

    private val announcementStateFlow = MutableStateFlow(AnnouncementState())
    val announcementState: StateFlow<AnnouncementState> = announcementStateFlow.asStateFlow()

    /**
     * Holds one undelivered signal when no collector is active, so the emit is not lost; a second
     * emit while one is pending is dropped when tryEmit is used.
     */
    private val playbackAuthorizationLostFlow = MutableSharedFlow<Unit>(
        extraBufferCapacity = 1
    )
    val playbackAuthorizationLost: SharedFlow<Unit> =
        playbackAuthorizationLostFlow.asSharedFlow()

    private val serverLoginBusyFlow = MutableStateFlow(false)
    val serverLoginBusy: StateFlow<Boolean> = serverLoginBusyFlow.asStateFlow()

    private val logoutBusyFlow = MutableStateFlow(false)
    val logoutBusy: StateFlow<Boolean> = logoutBusyFlow.asStateFlow()

    private val unbindDeviceIdFlow = MutableStateFlow<String?>(null)
    val unbindDeviceId: StateFlow<String?> = unbindDeviceIdFlow.asStateFlow()

    private val playbackAuthorizationBusyFlow = MutableStateFlow(false)
    val playbackAuthorizationBusy: StateFlow<Boolean> =
        playbackAuthorizationBusyFlow.asStateFlow()

    private val playbackNoticeFlow = MutableStateFlow<String?>(null)
    val playbackNotice: StateFlow<String?> = playbackNoticeFlow.asStateFlow()

    // Falls back to a random id when ANDROID_ID is missing or blank.
    private val installationId = Settings.Secure.getString(
        application.contentResolver,
        Settings.Secure.ANDROID_ID
    )?.takeIf { it.isNotBlank() } ?: "android-${UUID.randomUUID()}"

    private val playbackSessionFlow =
        MutableStateFlow<PlaybackSession?>(null)
    val activePlaybackSession =
        playbackSessionFlow.asStateFlow()

    private val playbackSessionIsActivityFlow =
        MutableStateFlow(false)

    private val activityRewardFlow =
        MutableStateFlow<ActivityDurationRewardNotice?>(null)
    val activityReward =
        activityRewardFlow.asStateFlow()

    /**
     * Ids of activity rewards already shown in this ViewModel's lifetime; it is in memory only, so
     * a new process can show the same reward again.
     */
    private val activityRewardShownIds = mutableSetOf<String>()

    val playbackSessionIsActivity =
        playbackSessionIsActivityFlow.asStateFlow()

    private val serverRefreshBusyFlow = MutableStateFlow(false)
    val serverRefreshBusy: StateFlow<Boolean> = serverRefreshBusyFlow.asStateFlow()

    private val paymentOrderFlow = MutableStateFlow<PaymentOrder?>(null)
    val paymentOrder: StateFlow<PaymentOrder?> = paymentOrderFlow.asStateFlow()

    private val paymentBusyFlow = MutableStateFlow(false)
    val paymentBusy: StateFlow<Boolean> = paymentBusyFlow.asStateFlow()

    // Restored from a saved uncertain product or active order id.
    private val paymentUncertainFlow =
        MutableStateFlow(
            paymentSafetyPreferences.getString(KEY_UNCERTAIN_PRODUCT, null) != null ||
                paymentSafetyPreferences.getString(KEY_ACTIVE_ORDER_ID, null) != null
        )
    val paymentUncertain: StateFlow<Boolean> = paymentUncertainFlow.asStateFlow()

    private val paymentResolvingFlow = MutableStateFlow(false)
    val paymentResolving: StateFlow<Boolean> = paymentResolvingFlow.asStateFlow()

    private val uncertainPaymentProductFlow =
        MutableStateFlow(paymentSafetyPreferences.getString(KEY_UNCERTAIN_PRODUCT, null))

    /**
     * Zero means no start time was saved; comparisons against UNCERTAIN_ORDER_MATCH_WINDOW_MS
     * should treat it as absent, not as the epoch.
     */
    private val uncertainPaymentStartedAtFlow =
        MutableStateFlow(paymentSafetyPreferences.getLong(KEY_UNCERTAIN_STARTED_AT, 0L))

    private val uncertainPaymentOrderIdFlow =
        MutableStateFlow(paymentSafetyPreferences.getString(KEY_ACTIVE_ORDER_ID, null))

    private val activePaymentProductFlow =
        MutableStateFlow<String?>(null)

    private val purchaseRoutingBusyFlow =
        MutableStateFlow(false)
    val purchaseRoutingBusy =
        purchaseRoutingBusyFlow.asStateFlow()

    private val paymentPaidFlow = MutableStateFlow(false)
    val paymentPaid: StateFlow<Boolean> = paymentPaidFlow.asStateFlow()

    private val paymentCheckingFlow =
        MutableStateFlow(false)
    val paymentChecking: StateFlow<Boolean> =
        paymentCheckingFlow.asStateFlow()

    private val balanceFlowRequestFlow =
        MutableStateFlow<BalanceFlowRequest?>(null)
    val balanceFlowRequest: StateFlow<BalanceFlowRequest?> =
        balanceFlowRequestFlow.asStateFlow()

    private val cardRedeemBusyFlow = MutableStateFlow(false)
    val cardRedeemBusy: StateFlow<Boolean> = cardRedeemBusyFlow.asStateFlow()

    private val freeTrialClaimBusyFlow = MutableStateFlow(false)
    val freeTrialClaimBusy: StateFlow<Boolean> = freeTrialClaimBusyFlow.asStateFlow()

    private val freeTrialExpiresAtFlow = MutableStateFlow<Long?>(null)
    val freeTrialExpiresAt: StateFlow<Long?> = freeTrialExpiresAtFlow.asStateFlow()

    private val registrationCodeBusyFlow = MutableStateFlow(false)
    val registrationCodeBusy: StateFlow<Boolean> = registrationCodeBusyFlow.asStateFlow()

    private val registrationCodeRetryAfterFlow = MutableStateFlow(0)
    val registrationCodeRetryAfter: StateFlow<Int> = registrationCodeRetryAfterFlow.asStateFlow()

    private val passwordResetCodeBusyFlow = MutableStateFlow(false)
    val passwordResetCodeBusy: StateFlow<Boolean> = passwordResetCodeBusyFlow.asStateFlow()

    private val passwordResetCodeRetryAfterFlow = MutableStateFlow(0)
    val passwordResetCodeRetryAfter: StateFlow<Int> = passwordResetCodeRetryAfterFlow.asStateFlow()

    private companion object {
        // 5 * 60 * 1000 = 300000 ms, the span around an uncertain purchase's start time within
        // which a server order is taken as the same purchase.
        const val UNCERTAIN_ORDER_MATCH_WINDOW_MS = 5 * 60 * 1000L
        // Payment status is polled every 3 seconds, so one minute of polling makes about 20
        // requests.
        const val PAYMENT_POLL_INTERVAL_MS = 3_000L
        const val KEY_UNCERTAIN_PRODUCT = "uncertain_product"
        const val KEY_UNCERTAIN_STARTED_AT = "uncertain_started_at"
        const val KEY_ACTIVE_ORDER_ID = "active_order_id"
        // Amounts above 1000.0 go through the balance flow request instead of a direct charge.
        const val BALANCE_FLOW_MAX_DIRECT_AMOUNT = 1_000.0
        // 5 * 60000 = 300000 ms; a successful server refresh younger than this counts as fresh.
        const val SERVER_DATA_FRESHNESS_MS = 5 * 60_000L
        const val TAG = "AccountViewModel"
    }

    /**
     * Each job reference lets a new start cancel the previous run, so only one heartbeat, poll,
     * resolver, refresh or announcement load runs at a time.
     */
    private var heartbeatJob: Job? = null
    private var paymentPollingJob: Job? = null
    private var paymentResolvingJob: Job? = null
    private var serverRefreshJob: Job? = null

    private var announcementJob: Job? = null

    /**
     * Zero means no refresh has succeeded yet, so any freshness check against
     * SERVER_DATA_FRESHNESS_MS sees the data as stale.
     */
    private var lastSuccessfulServerRefreshAt = 0L

    /**
     * Only a stored session triggers the startup refresh; without a token the account stays logged
     * out and nothing is requested.
     */
    init {
        if (hasStoredSession) {
            refreshServer()
        }
    }

    /**
     * Clears the action after the UI handles it, so a recollection after a configuration change
     * does not show it again.
     */
    fun consumeAuthNoticeAction() {
        authNoticeActionFlow.value = null
    }
}
